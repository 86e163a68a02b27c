/*
 * Binds a list of TweetItem rows into a feed layout. For each position it reuses or inflates a
 * row, then fills in the author's name, the @handle, the HTML-rendered text and a readable
 * creation time. It loads the avatar and an optional media picture through the shared ImageLoader.
 * The screen size, read once in the constructor, sets the media box size and is passed to
 * Util.resizeImage when a picture arrives. Display options come from Rentavio's static getters, so
 * its onCreate must have run before any row is bound.
 */
package com.rentavio.tudlo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.TweetItem;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.util.List;

public class TweetAdapter extends ArrayAdapter<TweetItem>{

    private Context mContext;
    private ImageLoader mImageLoader;

    private int height;
    private int width;

    public TweetAdapter(Context context, int resource, List<TweetItem> objects,ImageLoader imageLoader) {
        super(context, resource, objects);
        this.mContext = context;
        this.mImageLoader = imageLoader;

        // The display size is captured once here, so row sizing uses the size the display had when
        // the adapter was built, not when a row is bound.
        final DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        this.height = dm.heightPixels;
        this.width = dm.widthPixels;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only newly inflated rows do the view lookups and typeface setup; a recycled convertView
        // already carries its holder in its tag and keeps the fonts set on it.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tudlo_twitter_feed_row, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.row_icon);
            holder.tweets = convertView.findViewById(R.id.tweets);
            holder.screenName = convertView.findViewById(R.id.txtScreenName);
            holder.name = convertView.findViewById(R.id.txtName);
            holder.created = convertView.findViewById(R.id.txtCreated);
            holder.tweetPic = convertView.findViewById(R.id.ivPic);
            holder.progressBar = convertView.findViewById(R.id.pbLoader);

            holder.tweets.setTypeface(Util.regularOpenSans(mContext));
            holder.screenName.setTypeface(Util.regularOpenSans(mContext));
            holder.name.setTypeface(Util.boldOpenSans(mContext));
            holder.created.setTypeface(Util.regularOpenSans(mContext));

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        TweetItem feedItem = getItem(position);
        // The tweet text is parsed as HTML, so entities and tags in it are rendered rather than
        // shown literally.
        holder.tweets.setText(Html.fromHtml(feedItem.text));
        holder.screenName.setText("@"+feedItem.screenName);
        holder.name.setText(feedItem.name);

        // If the created timestamp cannot be parsed, date stays null and the created field is
        // shown empty instead of the row failing.
        String date = null;
        try {
            date = Util.makeTwitterReadableTimeFormat(feedItem.created);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.created.setText(date);

        // Resetting the view before loading, as the avatar options do, keeps a recycled row from
        // showing the previous author's picture while the new one loads.
        mImageLoader.displayImage(feedItem.icon, holder.icon, Rentavio.getImageOption());
        holder.tweetPic.requestLayout();

        // mediaUrl must be non-null here, and an empty string means the tweet has no picture. The
        // view is then collapsed to zero height, hidden and cleared, so a recycled row does not
        // keep an earlier tweet's image or its space.
        if(feedItem.mediaUrl.isEmpty()){
            holder.progressBar.setVisibility(View.GONE);
            holder.tweetPic.getLayoutParams().height = 0;

            if(holder.tweetPic.getVisibility() == View.VISIBLE){
                holder.tweetPic.setVisibility(View.GONE);
            }

            holder.tweetPic.setImageDrawable(null);
        }else {
            // The media box is sized from the screen width. On a 1080-pixel-wide display it
            // becomes 1080 high and 1070 wide: square, less a 10-pixel width margin.
            holder.tweetPic.getLayoutParams().height = width;
            holder.tweetPic.getLayoutParams().width = width - 10;

            if(holder.tweetPic.getVisibility() == View.GONE){
                holder.tweetPic.setVisibility(View.VISIBLE);
            }

            // A final copy is needed because the anonymous listeners below capture it to reach
            // this row's progress bar and picture.
            final ViewHolder finalHolder = holder;
            mImageLoader.displayImage(feedItem.mediaUrl, holder.tweetPic, Rentavio.getEventImageOption(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Each load restarts the bar at zero so a reused bar does not show the
                            // previous load's progress.
                            finalHolder.progressBar.setProgress(0);
                            finalHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure the event options put the no-photo image in the view, so
                            // only the bar needs hiding.
                            finalHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            finalHolder.progressBar.setVisibility(View.GONE);
                            Util.resizeImage(finalHolder.tweetPic, loadedImage, width, height);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Converts bytes loaded into a percentage. For example, 300 of 1200
                            // gives 25. An unknown total (0 or less) leaves the bar as it is.
                            if (total > 0)
                                finalHolder.progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    });

        }

        return convertView;
    }

    /**
     * Holds a row's child views so getView reaches them through the row tag instead of searching
     * the layout on every bind.
     */
    private class ViewHolder{
       TextView tweets, screenName, name, created;
       ImageView icon, tweetPic;
       ProgressBar progressBar;
    }
}
