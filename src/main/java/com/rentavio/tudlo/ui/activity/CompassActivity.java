package com.rentavio.tudlo.ui.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;
import com.rentavio.tudlo.util.Util;

/**
 * Turns a rotating compass image to match the device heading reported by the orientation sensor.
 */
public class CompassActivity extends AppCompatActivity implements SensorEventListener {

	private SensorManager mSensorManager;

	/**
	 * Holds the last rotation applied to the image, so each new animation starts where the
	 * previous one ended.
	 */
	private float currentDegree = 0f;

	private ImageView image;
	TextView tvHeading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);

		TudloLibraryUtil.setPageTitle(this ,
				getResources().getString(R.string.compass), "activity");
		// our compass image
		image = findViewById(R.id.imageViewCompass);

		// TextView that will tell the user what degree is he heading
		tvHeading = findViewById(R.id.tvHeading);
		tvHeading.setTypeface(Util.boldOpenSans(this));
		// initialize your android device sensor capabilities
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause keeps sensor updates flowing only while
		// the screen is visible.
		super.onResume();

		// for the system's orientation sensor registered listeners
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// to stop the listener and save battery
		mSensorManager.unregisterListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// get the angle around the z-axis rotated
		int degree = Math.round(event.values[0]);
		// values[0] is the azimuth in degrees; rounding gives whole numbers, e.g. 123.6 shows as
		// "124 °".
		tvHeading.setText("" + degree + " \u00b0");

		// create a rotation animation (reverse turn degree degrees)
		RotateAnimation ra = new RotateAnimation(currentDegree, -degree,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		// how long the animation will take place
		ra.setDuration(210);

		// keep the final rotation after the animation ends
		ra.setFillAfter(true);

		// Start the animation
		image.startAnimation(ra);
		// Stored negated because the image turns opposite to the heading, so north stays pointing
		// north.
		currentDegree = -degree;

	}
}
