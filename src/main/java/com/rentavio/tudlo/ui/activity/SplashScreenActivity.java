/*
 * Shows a full-screen splash that routes to MainActivity. onResume goes straight there when the
 * session is logged in or when the tour preference is already false. Otherwise it waits for the
 * take-tour button. The button stores the tour as seen in the default shared preferences before
 * opening MainActivity, so a later onResume takes the skip path. showMainActivity finishes the
 * splash after starting the main screen.
 */
package com.rentavio.tudlo.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.SessionManager;
import com.rentavio.tudlo.util.Util;

public class SplashScreenActivity extends FragmentActivity {

	SharedPreferences sharedPrefs;
	SessionManager session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why the title and
		// fullscreen flags are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Session Manager
		session = new SessionManager(getApplicationContext());

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.activity_splash_screen);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (session.isLoggedIn()) {
			showMainActivity();
		} else {
			// Get tour_key value
			String tour_key = getResources().getString(R.string.pref_tour_key);
			// The default true treats the tour as unseen until the button writes false, so a
			// missing key keeps the splash on screen.
			boolean isPrefExist = sharedPrefs.getBoolean(tour_key, true);
			if (!isPrefExist) {
				showMainActivity();
			}
		}

		// Custom font for writing
		((TextView) findViewById(R.id.txtMessage))
				.setTypeface(Util.boldOpenSans(this));
		((TextView) findViewById(R.id.txtPartner))
				.setTypeface(Util.boldOpenSans(this));

		((ImageButton) findViewById(R.id.ivTakeTour))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String tour_key = getResources().getString(
								R.string.pref_tour_key);
						boolean isPrefExist = sharedPrefs.getBoolean(tour_key,
								true);
						if (isPrefExist) {
							// Mark the tour as seen so it is skipped next time
							SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
							prefsEditor.putBoolean(tour_key, false);
							// commit writes synchronously, so the false value is stored before
							// MainActivity opens.
							prefsEditor.commit();
						}
						showMainActivity();
					}
				});

	} // End of onResume()

	public void showMainActivity() {
		Intent intent = new Intent(SplashScreenActivity.this,
				MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in the task, and the finish
		// that follows drops the splash so Back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
