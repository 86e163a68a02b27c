/*
 * Checks the splash screen's tour button: it stores the tour as seen in the default preferences,
 * finishes the splash and opens MainActivity. A later launch must then go straight to
 * MainActivity.
 */
package com.rentavio.tudlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(TudloTestRunner.class)
public class LaunchTest {

	@Test
	public void tourButtonStoresTheTourAsSeenAndOpensMain() {
		// setup() takes the activity through create, start and resume, so its views can be
		// clicked.
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		splash.get().findViewById(R.id.ivTakeTour).performClick();

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		// The default passed here is true, so reading false proves the preference was written as
		// false.
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean(splash.get().getString(R.string.pref_tour_key), true));

		// A later launch goes straight on.
		SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
