package com.rentavio.tudlo.ui.activity;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

/**
 * A button that turns the camera torch on and off; the torch goes off when the screen is left.
 */
public class FlashlightActivity extends AppCompatActivity {

	private CameraManager cameraManager;
	private String cameraId;
	private Button button;
	private boolean isLightOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashlight);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.tool_flashlight), "activity");

		cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
		cameraId = flashCameraId(cameraManager);

		button = findViewById(R.id.btnLight);
		button.setEnabled(cameraId != null);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLight(!isLightOn);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isLightOn) {
			setLight(false);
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

	private void setLight(boolean on) {
		try {
			cameraManager.setTorchMode(cameraId, on);
			isLightOn = on;
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		button.setText(isLightOn ? R.string.torch_off : R.string.torch_on);
	}

	/**
	 * The first camera with a flash, or null when there is none.
	 */
	static String flashCameraId(CameraManager cameraManager) {
		try {
			for (String id : cameraManager.getCameraIdList()) {
				if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
						.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					return id;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
}
