/*
 * Renders DayForecast entries as weather rows. Each row shows the date, the day temperature
 * rounded to a whole Celsius degree, and a condition icon loaded through the shared ImageLoader
 * with Rentavio's gallery options. The bold typeface is built once in the constructor and applied
 * only when a row is first inflated. Recycled rows reuse their views through a ViewHolder kept in
 * the row tag.
 */
package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.DayForecast;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.TudloLibraryUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WeatherForecastArrayAdapter extends ArrayAdapter<DayForecast> {

    private String TAG = "WeatherForecast";
    private Context mContext;
    private Typeface tf;
    private ImageLoader mImageLoader;

    public WeatherForecastArrayAdapter(Context context, int resource, List<DayForecast> objects, ImageLoader imageLoader) {
        super(context, resource, objects);
        this.mContext = context;
        mImageLoader = imageLoader;
        // Built once and shared by every row instead of being created on each bind.
        tf = TudloLibraryUtil.boldOpenSans(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tudlo_fragment_weather_listitem, null);
            holder = new ViewHolder();
            holder.date = convertView.findViewById(R.id.txtDate);
            holder.degress = convertView.findViewById(R.id.txtDegrees);
            holder.icon = convertView.findViewById(R.id.imgIcon);

            holder.date.setTypeface(tf);
            holder.degress.setTypeface(tf);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        DayForecast day = getItem(position);

        holder.date.setText(day.getStringDate());
        // Math.round yields a whole number, so 21.6 shows as 22℃ and -0.4 as 0℃; the empty-string
        // prefix turns the number into text.
        holder.degress.setText(""+Math.round(day.forecastTemp.day)+"\u2103");

        // The gallery options have no placeholder but reset the view first, so a recycled row
        // stays blank while its new icon loads instead of showing the previous day's icon.
        mImageLoader.displayImage(day.weather.currentCondition.getIconURL(), holder.icon, Rentavio.getGalleryImageOption());

        return convertView;
    }

    private class ViewHolder{
       TextView date, degress;
       ImageView icon;
    }
}
