/*
 * Builds one feed row per event: poster, text, place, verified status, support count and an
 * optional report picture. The constructor records the screen size once. getView either inflates a
 * row or reuses a recycled one through its ViewHolder tag, then rebinds every field and listener
 * for the item at that position. Picture loading writes hasLoadedImage and layoutHeight back into
 * the EventItem, so the next bind can size the row before the image arrives. Clicks open the
 * detail or edit screens, or change the event's support state in place and send the change through
 * ApiRequest.
 */
package com.rentavio.tudlo.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.EventItem;
import com.rentavio.tudlo.service.ApiRequest;
import com.rentavio.tudlo.ui.activity.EditEventActivity;
import com.rentavio.tudlo.ui.activity.EventDetailActivity;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.CircularImageView;
import com.rentavio.tudlo.util.Push;
import com.rentavio.tudlo.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class EventArrayAdapter extends ArrayAdapter<EventItem> {
	/**
	 * Gives the login state and current user id, and sends the support, hide, spam, delete and
	 * share requests.
	 */
	private ApiRequest mRequest;
	private ImageLoader mImageLoader;
	private String TAG = "Event";
	private Context mContext;
	/**
	 * Screen size in pixels, taken once in the constructor. width is also the temporary square
	 * height for a report picture whose real height is not yet known.
	 */
	private int width, height;
	/**
	 * Request code for the edit screen. The hosting Activity's onActivityResult gets it back.
	 */
	private static final int REQ_EDIT = 100;
	
	/**
	 * The context must be an Activity, because the Edit menu action casts it to one to call
	 * startActivityForResult.
	 */
	public EventArrayAdapter(Context context, int resourceId, List<EventItem> posts, ImageLoader imageLoader) {
		super(context, resourceId, posts);
		mRequest = new ApiRequest(context);
		mContext = context;
		mImageLoader = imageLoader; 
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
	    height = displaymetrics.heightPixels;
	    width = displaymetrics.widthPixels;
	}	

	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated. It is
	 * stored as the row view's tag.
	 */
	private class ViewHolder {
		TextView eventId, userID, name, text, created, supportTxt, placeName;
		ImageView report_pic, status, supportImg, location_icon;
		RelativeLayout remarks, actionTaken, share, support;
		ImageButton menu;
		CircularImageView user_pic;
		ProgressBar progressBar;
	}
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View rowView;
        final ViewHolder holder;  
        // No recycled row is available, so inflate one with attachToRoot false so the list can
        // place it. Child lookups and typefaces are then done once per inflated row.
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	rowView = inflater.inflate(R.layout.event_array_adapter, parent, false);
            // Configure view holder
            holder = new ViewHolder();
            holder.eventId = rowView.findViewById(R.id.txtPostId);
            holder.userID = rowView.findViewById(R.id.txtUserId);
	        holder.name = rowView.findViewById(R.id.name);
	        holder.supportTxt = rowView.findViewById(R.id.txtSupport);
	        holder.user_pic = rowView.findViewById(R.id.user_pic);
	        holder.report_pic = rowView.findViewById(R.id.report_pic);
	        holder.supportImg = rowView.findViewById(R.id.imgSupport);
	        holder.created = rowView.findViewById(R.id.created);
	        holder.text = rowView.findViewById(R.id.text);
	        holder.placeName = rowView.findViewById(R.id.location);
	        holder.location_icon = rowView.findViewById(R.id.location_icon);
	        holder.status = rowView.findViewById(R.id.status);
	        holder.remarks = rowView.findViewById(R.id.eventRespond);
            holder.actionTaken = rowView.findViewById(R.id.eventActionTaken);
            holder.share = rowView.findViewById(R.id.eventShare);
            holder.support = rowView.findViewById(R.id.eventSupport);
            holder.menu = rowView.findViewById(R.id.ibEventMenu);
            holder.progressBar = rowView.findViewById(R.id.pbLoader);
	        
	        // Typeface
	        holder.name.setTypeface(Util.boldOpenSans(mContext));
	        holder.created.setTypeface(Util.regularOpenSans(mContext));
	        holder.text.setTypeface(Util.regularOpenSans(mContext));
	        holder.placeName.setTypeface(Util.regularOpenSans(mContext));
	        
	        ((TextView) holder.remarks.getChildAt(1)).setTypeface(Util.boldOpenSans(mContext));
	        ((TextView) holder.actionTaken.getChildAt(1)).setTypeface(Util.boldOpenSans(mContext));
	        
	        // Store the holder on the row so later recycled binds can fetch it from the tag.
	        rowView.setTag(holder);
        } else {
        	rowView = convertView;
            // A recycled row may still show another event's data, so everything below is rebound
            // on every call.
            holder = (ViewHolder) convertView.getTag();
        }    
        // Fill data
        final EventItem event = getItem(pos);
        holder.eventId.setText(event.id);
        holder.userID.setText(event.userID);
        holder.name.setText(event.name);
        // The row uses the loader's shared default options for the avatar.
        mImageLoader.displayImage(event.userPic, holder.user_pic, Rentavio.getImageOption());  		
        
        /* INITIALIZE REPORT PIC */
        holder.report_pic.requestLayout();
        // There is no picture, so collapse the image to zero height, hide it and its progress bar,
        // and clear any bitmap left from a recycled row.
        if(event.reportPic == null){
        	holder.progressBar.setVisibility(View.GONE);
        	holder.report_pic.getLayoutParams().height = 0;
        	if(holder.report_pic.getVisibility() == View.VISIBLE){
        		holder.report_pic.setVisibility(View.GONE);
        	}
        	holder.report_pic.setImageDrawable(null);
        }else{
        	// Before the height is known, reserve a square of screen width so the row does not
        	// jump while loading.
        	holder.report_pic.getLayoutParams().height = width;
        	holder.report_pic.getLayoutParams().width = (width-10);
        	if(holder.report_pic.getVisibility() == View.GONE){
        		holder.report_pic.setVisibility(View.VISIBLE);
        	}        	
        	/**
        	 * layout height is the saved height of the image. this images
        	 * will have a dynamic height 
        	 */
        	if(event.hasLoadedImage){
        		// This event's image was already sized on an earlier bind, so set the saved height
        		// up front. On completion the recycled view is resized again from the bitmap.
        		holder.report_pic.setLayoutParams(new RelativeLayout.LayoutParams(width, event.layoutHeight));
        		mImageLoader.displayImage(event.reportPic, holder.report_pic, Rentavio.getEventSingleImageOption(), new SimpleImageLoadingListener(){
    	    		public void onLoadingStarted(String imageUri, View view){
    	    			holder.progressBar.setVisibility(View.GONE);
    	    		}
    	    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
    	    			Util.resizeImage(holder.report_pic, loadedImage, width, height);
    	    		}
    	    	});
    		}else{
    			// First load of this event's image: show a determinate progress bar from 0. On
    			// success, record the computed height in the event for later binds.
    			mImageLoader.displayImage(event.reportPic, holder.report_pic, Rentavio.getEventImageOption(), new SimpleImageLoadingListener(){
    	    		public void onLoadingStarted(String imageUri, View view){
    	    			holder.progressBar.setIndeterminate(false);
    	    			holder.progressBar.setProgress(0);
    	    			holder.progressBar.setVisibility(View.VISIBLE);
    	    		}
    	    		public void onLoadingFailed(String imageUri, View view, FailReason failReason){
    	    			holder.progressBar.setVisibility(View.GONE);
    	    		}
    	    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
    	    			holder.progressBar.setVisibility(View.GONE);   	    			
    	    			event.hasLoadedImage = true;
    	    			// Util.resizeImage fits the bitmap to the screen size and returns the
    	    			// height used. That height becomes the row height on the next bind.
    	    			event.layoutHeight = Util.resizeImage(holder.report_pic, loadedImage, width, height);
    	    		}
    	    	}, new ImageLoadingProgressListener() {
    	    		public void onProgressUpdate(String imageUri, View view, int current, int total) {
    	    			// Percent of bytes received, e.g. 512 of 2048 gives 25. The total may be
    	    			// unknown, which the loader reports as non-positive; the bar then stays.
    	    			if (total > 0)
    	    				holder.progressBar.setProgress(Math.round(100.0f * current / total));							
    	    		}
    	    	});
    		}
        	// Only rows with a picture get this listener. Rows without one keep the image view
        	// hidden.
        	holder.report_pic.setOnClickListener(new OnClickListener(){
        		public void onClick(View v){
					Intent intent = new Intent(mContext, EventDetailActivity.class);
	        		intent.putExtra("viewType", 1);
	        		intent.putExtra("lat", event.lat);
	        		intent.putExtra("lng", event.lng);
	        		intent.putExtra("postId", event.id);
	        		intent.putExtra("placeName", event.placeName);
	        		intent.putExtra("userPic", event.userPic);
	        		intent.putExtra("username", event.name);
	        		intent.putExtra("postStatus", event.status);
	        		intent.putExtra("created", event.created);
	        		intent.putExtra("image", event.reportPic);
	        		intent.putExtra("message", event.text);
	        		mContext.startActivity(intent);
        		}
        	});
        }
        holder.created.setText(event.created);
        holder.text.setText(event.text);
        // Text, picture and the remarks area all open the detail screen with viewType 1 and the
        // same extras.
        holder.text.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EventDetailActivity.class);
        		intent.putExtra("viewType", 1);
        		intent.putExtra("lat", event.lat);
        		intent.putExtra("lng", event.lng);
        		intent.putExtra("postId", event.id);
        		intent.putExtra("placeName", event.placeName);
        		intent.putExtra("userPic", event.userPic);
        		intent.putExtra("username", event.name);
        		intent.putExtra("postStatus", event.status);
        		intent.putExtra("created", event.created);
        		intent.putExtra("image", event.reportPic);
        		intent.putExtra("message", event.text);
        		mContext.startActivity(intent);
			}
        	
        });
        // Only a null place clears the icon. An empty string still shows the location icon next to
        // blank text.
        if (event.placeName == null) {
        	holder.placeName.setText(null);
        	holder.location_icon.setImageDrawable(null);
        } else {
        	holder.placeName.setText(event.placeName);
        	holder.location_icon.setImageResource(R.drawable.ic_location);
        }
        
        // Any status other than "unverified" (case ignored) shows the verified badge.
        if (event.status.equalsIgnoreCase("unverified")) {
        	holder.status.setImageResource(R.drawable.btn_unverified);	
        } else {
        	holder.status.setImageResource(R.drawable.btn_verified);
        }
        holder.supportTxt.setText(event.likes);
        // Only hasLiked == 1 counts as supported. Any other value shows the plain icon.
        if (event.hasLiked == 1)
	        holder.supportImg.setImageResource(R.drawable.ic_tudlo_support_hover);
        else holder.supportImg.setImageResource(R.drawable.ic_tudlo_support);
        
        holder.remarks.setOnClickListener(new OnClickListener(){
        	public void onClick(View v){
        		Intent intent = new Intent(mContext, EventDetailActivity.class);
        		intent.putExtra("viewType", 1);
        		intent.putExtra("lat", event.lat);
        		intent.putExtra("lng", event.lng);
        		intent.putExtra("postId", event.id);
        		intent.putExtra("placeName", event.placeName);
        		intent.putExtra("userPic", event.userPic);
        		intent.putExtra("username", event.name);
        		intent.putExtra("postStatus", event.status);
        		intent.putExtra("created", event.created);
        		intent.putExtra("image", event.reportPic);
        		intent.putExtra("message", event.text);
        		mContext.startActivity(intent);
        	}
        });
        
        // Toggles support locally first: the count text, the icon and the event fields change
        // before the request is sent.
        holder.support.setOnClickListener(new OnClickListener(){
			public void onClick(View v) { 
				// Signed-out users only see a toast, and nothing changes.
				if(mRequest.isLoggedIn()){
					if (event.hasLiked == 0){
		        		// likes holds either a number or the label "Support", which stands for
		        		// zero. For example, "Support" becomes "1" and "4" becomes "5".
		        		if(event.likes.equalsIgnoreCase("Support")){
		        			event.likes = "1";
		        			holder.supportTxt.setText(event.likes);	
		        		}else { 
		        			event.likes = (Integer.parseInt(event.likes) + 1) + "";
		        			holder.supportTxt.setText(event.likes);
		        		}
		        		event.hasLiked = 1;
		        		holder.supportImg.setImageResource(R.drawable.ic_tudlo_support_hover);
		        		// A push subscription failure is only logged. The local toggle and the
		        		// server request still go ahead.
		        		try {
	        				Push.subscribe(mContext, "rentavio_feed_support_" + event.id);
	        			} catch (Exception e) {
	        				Log.e(TAG, "Unable to subscribe to push channel rentavio_feed_support_" + event.id);
	        			}
		        		mRequest.supportRequest(1, event.id);
		        	} else {
		        		// Removing support reverses the label rule: "1" goes back to "Support",
		        		// and "5" becomes "4".
		        		if(event.likes.equalsIgnoreCase("1")){
		        			event.likes = "Support";
		        			holder.supportTxt.setText(event.likes);	
		        		}else{
		        			event.likes = (Integer.parseInt(event.likes) - 1) + "";
		        			holder.supportTxt.setText(event.likes);
		        		}
		        		event.hasLiked = 0;
		        		holder.supportImg.setImageResource(R.drawable.ic_tudlo_support);
		        		try {
	        				Push.unsubscribe(mContext, "rentavio_feed_support_" + event.id);
	        			} catch (Exception e) {
	        				Log.e(TAG, "Unable to unsubscribe to push channel rentavio_feed_support_" + event.id);
	        			}		        		
		        		mRequest.supportRequest(0, event.id);	        		
		        	}
				}else{
					Toast.makeText(mContext, "Please sign-in first.", Toast.LENGTH_SHORT).show();
				}
			}        	
        });
        
        // Same extras as the detail links, but viewType 2.
        holder.actionTaken.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EventDetailActivity.class);
        		intent.putExtra("viewType", 2);
        		intent.putExtra("lat", event.lat);
        		intent.putExtra("lng", event.lng);
        		intent.putExtra("postId", event.id);
        		intent.putExtra("placeName", event.placeName);
        		intent.putExtra("userPic", event.userPic);
        		intent.putExtra("username", event.name);
        		intent.putExtra("postStatus", event.status);
        		intent.putExtra("created", event.created);
        		intent.putExtra("image", event.reportPic);
        		intent.putExtra("message", event.text);
        		mContext.startActivity(intent);				
			}        	
        });
        
        // Sharing only shows a toast.
        holder.share.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		Toast.makeText(getContext(), "Share post was disabled", Toast.LENGTH_SHORT).show();
        	}        	
        });
        
        /* HIDE THE MENU BUTTON WHEN NOT SIGNED IN */
		if(mRequest.getUserID() == null){
			((RelativeLayout) holder.menu.getParent()).setVisibility(View.GONE);
		}else{
			((RelativeLayout) holder.menu.getParent()).setVisibility(View.VISIBLE);
		}
        
        /* MENU BUTTON */
        holder.menu.setOnClickListener(new OnClickListener(){
        	@SuppressLint("NewApi")
			public void onClick(View view){        		
        		// Below Honeycomb a tap does nothing, because PopupMenu needs that level.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        			PopupMenu popupMenu = new PopupMenu(mContext, view);
        	        Menu menu = popupMenu.getMenu();       	        
        	        MenuInflater inflater = popupMenu.getMenuInflater();
        	        inflater.inflate(R.menu.event_popup, menu);
        	        MenuItem hideMenuItem = menu.findItem(R.id.hideEvent);
        	        MenuItem spamMenuItem = menu.findItem(R.id.spamEvent);
        	        MenuItem deleteMenuItem = menu.findItem(R.id.deleteEvent);
        	        MenuItem editMenuItem = menu.findItem(R.id.editEvent);
        	        
        	        // The owner of the event sees Edit and Delete, and everyone else sees Hide and
        	        // Report as spam. The button's parent is hidden when there is no user id, so
        	        // getUserID is non-null here.
        	        if(!event.userID.contentEquals(mRequest.getUserID())){
        	        	deleteMenuItem.setVisible(false);
        	        	editMenuItem.setVisible(false);
        	        }else{
        	        	hideMenuItem.setVisible(false);
        	        	spamMenuItem.setVisible(false);
        	        }
        	        
        	        popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
    	        		public boolean onMenuItemClick(MenuItem item) {
    	        			// Actions are matched by title text (case ignored), not by item id.
    	        			// The titles in R.menu.event_popup must match these strings, or the
    	        			// tap does nothing.
    	        			String str = (String) item.getTitle();
    	        			if(str.equalsIgnoreCase("Hide")){
    	        				// Hide and delete pass the row position along with the event id.
    	        				mRequest.hideEventRequest(event.id, pos);
    	        			}else if(str.equalsIgnoreCase("Report as spam")){
    	        				mRequest.reportEventRequest(event.id);
    	        			}else if(str.equalsIgnoreCase("Edit")){
    	        				// The edit screen gets the row position and the event fields, and
    	        				// its result comes back to the hosting Activity under REQ_EDIT.
    	        				Intent intent = new Intent(mContext, EditEventActivity.class);
    	        				intent.putExtra("pos", pos);
    	    	        		intent.putExtra("lat", event.lat);
    	    	        		intent.putExtra("lng", event.lng);
    	    	        		intent.putExtra("postId", event.id);
    	    	        		intent.putExtra("placeName", event.placeName);
    	    	        		intent.putExtra("userPic", event.userPic);
    	    	        		intent.putExtra("username", event.name);
    	    	        		intent.putExtra("postStatus", event.status);
    	    	        		intent.putExtra("created", event.created);
    	    	        		intent.putExtra("image", event.reportPic);
    	    	        		intent.putExtra("message", event.text);
    	        				((Activity) mContext).startActivityForResult(intent, REQ_EDIT);
    	        			}else if(str.equalsIgnoreCase("Delete")){
    	        				mRequest.deleteEventRequest(event.id, pos);
    	        			}else if(str.equalsIgnoreCase("Share to twitter")){
    	        				mRequest.shareToTwitterRequest();
    	        			}
    	        			return true;
    	        		}
    	        	});
        			popupMenu.show();
        		}
        	}
        });        
		return rowView;
	}

}
