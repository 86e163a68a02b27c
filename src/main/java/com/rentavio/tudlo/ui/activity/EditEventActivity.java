/*
 * Shows an existing event post for editing, filled entirely from the launching intent's extras
 * (author picture, name, message, image, creation date and place), and sends the edited message
 * from the action bar. The send item reads the message, hides the keyboard, checks connectivity
 * and then passes the text, the postId extra and the pos extra to ApiRequest.updateEvent. The
 * extras must be present, since every lookup calls getExtras() directly. A given event image is
 * shown in a square as wide as the screen and resized once loading finishes.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.service.ApiRequest;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.CircularImageView;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.TudloLibraryUtil;
import com.rentavio.tudlo.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

public class EditEventActivity extends AppCompatActivity {

	private EditText hMessage;


	private SessionManager session;
	private Intent intent;

	/**
	 * Static, so the last sent message is shared by every instance of this activity rather than
	 * held per screen.
	 */
	private static String eventMessage;

	private ApiRequest mRequest;

	private static String accessToken;


	/**
	 * Shared loader from the application class, used for both the author picture and the event
	 * image.
	 */
	private ImageLoader mImageLoader = Rentavio.getImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_event);
		TudloLibraryUtil.setPageTitle(this,  getString(R.string.editEvent), "fragment");
		session = new SessionManager(getApplicationContext());
		mRequest = new ApiRequest(this);

		intent = getIntent();

		Typeface boldOpenSans = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Semibold.ttf");
		Typeface openSans = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");


		mImageLoader.displayImage(intent.getExtras().getString("userPic"), (CircularImageView) findViewById(R.id.user_pic), Rentavio.getImageOption());


		hMessage = findViewById(R.id.text);
		hMessage.setText(intent.getExtras().getString("message"));
		hMessage.setTypeface(openSans);

		TextView txtName = findViewById(R.id.name);
		txtName.setText(intent.getExtras().getString("username"));
		txtName.setTypeface(boldOpenSans);


		// Screen size in pixels; the width sets the image box and both values are handed to the
		// resize after loading.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		final int displayHeight = displayMetrics.heightPixels;
		final int displayWidth = displayMetrics.widthPixels;

		final ImageView postImage = findViewById(R.id.report_pic);
		postImage.requestLayout();
		// Width is used for both sides, so the box is square, e.g. 1080 by 1080 on a 1080 by 1920
		// screen.
		postImage.getLayoutParams().height = displayWidth;
		postImage.getLayoutParams().width = displayWidth;

		String eventImage = intent.getExtras().getString("image");
		// A null or empty image extra hides the image view completely instead of leaving an empty
		// square.
		if(eventImage != null && eventImage.length() > 0){
			mImageLoader.displayImage(eventImage, postImage, Rentavio.getEventSingleImageOption(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Runs once the bitmap has loaded, passing the real bitmap and the screen size
					// to Util.resizeImage to size the view.
					Util.resizeImage(postImage, loadedImage, displayWidth, displayHeight);
				}
			});

		}
		else{
			postImage.setVisibility(View.GONE);
		}

		TextView txtDateCreated = findViewById(R.id.created);
		txtDateCreated.setText(intent.getExtras().getString("created"));
		txtDateCreated.setTypeface(openSans);

		String placeName = intent.getExtras().getString("placeName");
		// Without a placeName extra the location view keeps whatever text the layout gives it.
		if(placeName != null){
			TextView placeTxt = findViewById(R.id.location);
			placeTxt.setText(placeName);
			placeTxt.setTypeface(openSans);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_event, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// When this is the only activity in the task, MainActivity is started so up navigation
			// has somewhere to go; otherwise finishing returns to the caller.
			if(isTaskRoot()){
				startActivity(new Intent(EditEventActivity.this, MainActivity.class));
			}
			else{
				finish();
			}

			return true;
		case R.id.action_event_send:
			HashMap<String, String> user = session.getUserDetails();
			accessToken = user.get("access_token");

			// Trimming first means a message of only spaces becomes empty and is rejected below.
			eventMessage = hMessage.getText().toString().trim();

			// The keyboard is hidden before any check, so it closes whether or not the send goes
			// ahead.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hMessage.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

			if(Util.isOnline(this)){
				// Matching the empty pattern is true only for the empty string.
				if(eventMessage.matches("")){
					Toast.makeText(getApplicationContext(), "Please add an event message",Toast.LENGTH_LONG).show();
				}
				else{

					// pos is read as an int and is 0 when the extra is absent; it travels with the
					// postId string to the update request.
					mRequest.updateEvent(eventMessage, intent.getExtras().getString("postId"), intent.getExtras().getInt("pos"));
				}
			}
			else{
				Util.showNetWorkAlert(this);
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
