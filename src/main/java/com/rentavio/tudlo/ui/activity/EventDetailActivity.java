/*
 * Shows an event's detail screen by passing the launching intent's extras on to a Remarks list
 * fragment. setViewType runs from onCreate: for viewType 1 it copies the post id, coordinates and
 * post fields into a Bundle and places Remarks in the main content container; other positive types
 * only set the title; zero or a missing extra shows nothing. Any exception while reading extras,
 * such as a lat string that is not a number, is caught and stops the setup at that point.
 */
package com.rentavio.tudlo.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.android.volley.RequestQueue;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.ui.fragment.Remarks;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.TudloLibraryUtil;

public class EventDetailActivity extends AppCompatActivity{

	protected ListFragment rRemarks;
	protected ListFragment rActionTaken;
	protected Fragment rPhotosTaken;
	SessionManager session;
	RequestQueue queue;
	ProgressDialog pDialog;
	private String postId;
	private int viewType;
	private Bundle mArgs;
	/**
	 * Coordinates default to 0.0 and keep that value when the matching extra is absent.
	 */
	private double lat = 0.0;
	private double lng = 0.0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tudlo_event_detail_view);

		mArgs = new Bundle();
		queue = Rentavio.getRequestQueue();
		session = new SessionManager(this);
		pDialog = new ProgressDialog(this);
		setViewType();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// When this is the task root, MainActivity is started so up has a destination;
			// otherwise finishing returns to the caller.
			if(isTaskRoot()){
				startActivity(new Intent(EventDetailActivity.this, MainActivity.class));
			}
			else{
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void setViewType(){
		try{
			Intent intent = getIntent();
			if(intent.getExtras().getInt("viewType") > 0){

				viewType = intent.getExtras().getInt("viewType");
				if(intent.getExtras().getString("lat") != null){
					// Coordinates arrive as strings; parseDouble throws on bad text, which skips
					// the rest of setup including the title.
					lat = Double.parseDouble(intent.getExtras().getString("lat"));
				}

				if(intent.getExtras().getString("lng") != null){
					lng = Double.parseDouble(intent.getExtras().getString("lng"));
				}
				postId = intent.getExtras().getString("postId");

				if (viewType == 1) {
					TudloLibraryUtil.setPageTitle(this,
							getString(R.string.event), "");
					Log.d("####", "actionbar");
					mArgs.putInt("type", intent.getExtras().getInt("viewType"));
					mArgs.putString("postId", postId);
					// Turned back into strings for the fragment: 14.5 stays 14.5, and a missing
					// value becomes 0.0.
					mArgs.putString("lat", "" + lat);
					mArgs.putString("lng", "" + lng);

					mArgs.putString("image", intent.getExtras().getString("image"));
					mArgs.putString("userPic", intent.getExtras().getString("userPic"));
					// The username extra is passed on under the key name.
					mArgs.putString("name", intent.getExtras().getString("username"));
					mArgs.putString("created", intent.getExtras().getString("created"));
					mArgs.putString("placeName", intent.getExtras().getString("placeName"));
					mArgs.putString("postStatus", intent.getExtras().getString("postStatus"));
					mArgs.putString("message", intent.getExtras().getString("message"));

					rRemarks = new Remarks();
					rRemarks.setArguments(mArgs);
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.main_remarks_action_taken_content, rRemarks, "remarks")
							.commit();
				} 
				else{
					TudloLibraryUtil.setPageTitle(this,
							getString(R.string.event), "");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}



}
