/*
 * Blinks the camera torch by having a main-thread Handler repost one Runnable every PERIOD ms,
 * each run flipping the torch; the button starts and stops that loop, and onPause ends it. The
 * torch camera is looked up once with FlashlightActivity.flashCameraId, and the button stays
 * disabled when none is found.
 */
package com.rentavio.tudlo.ui.activity;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

/**
 * A button that starts and stops the camera torch blinking; the blinking stops when the screen is left.
 */
public class StrobelightActivity extends AppCompatActivity {

	/** Time the torch stays on or off, in ms. */
	static final int PERIOD = 100;

	private CameraManager cameraManager;
	private String cameraId;
	private Button button;
	private final Handler handler = new Handler();
	private boolean isStrobeOn = false;
	private boolean isLightOn = false;

	/**
	 * Each run inverts the torch and reschedules itself, so one full on-off cycle takes 2 × 100 =
	 * 200 ms.
	 */
	private final Runnable blink = new Runnable() {
		public void run() {
			setTorch(!isLightOn);
			handler.postDelayed(this, PERIOD);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashlight);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.tool_strobelight), "activity");

		cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
		cameraId = FlashlightActivity.flashCameraId(cameraManager);

		button = findViewById(R.id.btnLight);
		button.setEnabled(cameraId != null);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isStrobeOn) {
					stopStrobe();
				} else {
					isStrobeOn = true;
					handler.post(blink);
					button.setText(R.string.torch_off);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here removes the pending blink and turns the torch off, so it does not keep
		// flashing while the screen is hidden.
		if (isStrobeOn) {
			stopStrobe();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void stopStrobe() {
		isStrobeOn = false;
		handler.removeCallbacks(blink);
		setTorch(false);
		button.setText(R.string.torch_on);
	}

	private void setTorch(boolean on) {
		try {
			cameraManager.setTorchMode(cameraId, on);
			// isLightOn changes only after setTorchMode succeeds, so after a failed call the next
			// blink aims at the same state again.
			isLightOn = on;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
}
