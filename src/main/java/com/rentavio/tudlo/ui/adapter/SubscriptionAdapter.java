/*
 * Shows drawer rows for subscriptions, each with an icon, a title and a screen name. The adapter
 * starts empty, and items are added through ArrayAdapter's own methods. Rows are recycled through
 * a ViewHolder tag. The avatar field holds either a keyword for a built-in icon or an image
 * address for the loader.
 */
package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.SubscriptionItem;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SubscriptionAdapter extends ArrayAdapter<SubscriptionItem> {
	private ImageLoader mImageLoader;
	
	public SubscriptionAdapter(Context context, ImageLoader imageLoader) {
		// Resource id 0 is never used for inflation, because getView inflates its own layout.
		super(context, 0);
		mImageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.left_drawer_row, null);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.ivIcon);
			holder.title = convertView.findViewById(R.id.txtTitle);
			holder.screenName = convertView.findViewById(R.id.txtScreenName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SubscriptionItem item = getItem(position);
		// The avatar values "home" and "nearby" (exact, case-sensitive) pick bundled icons. Any
		// other value is passed to the image loader.
		if (item._avatar.equals("home")) {
			holder.icon.setImageResource(R.drawable.ic_event);
		} else if (item._avatar.equals("nearby")) {
			holder.icon.setImageResource(R.drawable.ic_nearby);
		} else {
			mImageLoader.displayImage(item._avatar, holder.icon, Rentavio.getImageOption());
		}
		holder.title.setText(item._name);
		holder.screenName.setText(item._screenName);
		
		return convertView;
	}

	private class ViewHolder {
		TextView title, screenName;
		ImageView icon;
	}
}
