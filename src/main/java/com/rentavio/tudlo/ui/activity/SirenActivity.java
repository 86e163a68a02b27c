/*
 * Plays a looping siren that the user turns on and off with one image button, and starts it on
 * resume when a stored preference is true. The isSoundOn flag is the shared state. The click
 * handler, onResume and onPause each flip it while creating or releasing the MediaPlayer, then
 * call toggleButtonImage so the icon matches the flag. playSound builds a new MediaPlayer on each
 * start, because a stopped player is released rather than paused.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

public class SirenActivity extends AppCompatActivity {

	ImageButton siren;
	MediaPlayer mp;
	// shared preferences
	SharedPreferences sharedPrefs;
	/**
	 * Set true right after playSound and false around each release; the click handler and onPause
	 * rely on it to decide whether mp holds a player that needs releasing.
	 */
	private boolean isSoundOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_siren);

		TudloLibraryUtil.setPageTitle(this, getString(R.string.siren), "activity");

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		siren = findViewById(R.id.ibSiren);
		siren.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isSoundOn) {
					// The player is released, not paused, so the next tap goes through playSound
					// and creates a new one.
					mp.release();
					isSoundOn = false;
				} else {
					playSound();
					isSoundOn = true;
				}
				toggleButtonImage();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start the siren when the app gets focus
		String siren_key = getResources().getString(R.string.pref_siren_key);
		// The default false means the siren starts on resume only after the preference has been
		// stored as true.
		boolean startSiren = sharedPrefs.getBoolean(siren_key, false);
		if (startSiren) {
			playSound();
			isSoundOn = true;
			toggleButtonImage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop the siren when the app loses focus
		if (isSoundOn) {
			// The siren stops whenever the screen is left and restarts on return only if the
			// preference starts it in onResume.
			isSoundOn = false;
			mp.release();
			toggleButtonImage();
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
	
	private void toggleButtonImage(){
		if (isSoundOn) {
			siren.setImageResource(R.drawable.siren_on);
		} else {
			siren.setImageResource(R.drawable.siren_off);
		}
	}

	private void playSound() {
		mp = MediaPlayer.create(this, R.raw.siren_sound);

		// Loop the siren by restarting it whenever it finishes
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.start();
			}
		});
		mp.start();
	}
}
