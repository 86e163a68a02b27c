/*
 * Checks WeatherActivity against weather answers the test fetches itself. With a GPS fix and a
 * geocoder answer of Manila, the header must show the city, condition, Celsius temperature,
 * humidity and wind, and each forecast row its day temperature and icon. With no fix, and the
 * activity stopped while the lookup runs, it must still end up titled with the preset place.
 * Background AsyncTasks are queued in a list and run by hand, so each test chooses when the lookup
 * finishes relative to the activity's lifecycle steps.
 */
package com.rentavio.tudlo.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.TestSupport;
import com.rentavio.tudlo.TudloTestRunner;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.activity.WeatherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(TudloTestRunner.class)
public class WeatherActivityTest {

	/**
	 * Base of the weather paths the test requests itself, to compare the screen with the same
	 * answers.
	 */
	private static final String OWM = "http://api.openweathermap.org/data/2.5/";

	@Test
	public void showsTheGeocodedCitysWeatherInCelsiusAndItsForecastWithIcons() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(14.6);
		fix.setLongitude(120.98);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The address lookup is held until the activity's Geocoder has its answer.
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask background run is added to held instead of executed, until held.forEach
		// runs them.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_weather);
		ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Address manila = new Address(Locale.US);
		manila.setLocality("Manila");
		// Reaches the Geocoder through the fields mLocationFinder and geocoder by reflection, so
		// renaming either field breaks this test; the shadow then answers every reverse lookup
		// with Manila.
		shadowOf((Geocoder) ReflectionHelpers.getField(
				ReflectionHelpers.getField(c.get(), "mLocationFinder"), "geocoder")).setFromLocation(Collections.singletonList(manila));
		held.forEach(Runnable::run);

		JSONObject now = new JSONObject(TestSupport.call(OWM + "weather?q=Manila", null).getString("body"));
		// The count check below expects one header plus one row per day in this list, so this
		// query must yield the same days the activity shows.
		JSONArray days = new JSONObject(TestSupport.call(OWM + "forecast/daily?q=Manila&units=metric&cnt=8", null)
				.getString("body")).getJSONArray("list");
		TestSupport.idleUntil(() -> c.get().findViewById(android.R.id.list) != null);
		ListView lv = c.get().findViewById(android.R.id.list);
		View header = lv.getAdapter().getView(0, null, lv);
		// Waits for the header plus every forecast row and for the header's temperature to be
		// filled; the adapter can already exist while its data is still loading.
		TestSupport.idleUntil(() -> lv.getAdapter().getCount() == 1 + days.length() && text(header, R.id.txtDegrees).length() > 0);

		assertEquals("Manila, " + now.getJSONObject("sys").getString("country"), c.get().getSupportActionBar().getTitle().toString());
		assertEquals(now.getJSONArray("weather").getJSONObject(0).getString("main"), text(header, R.id.txtCondition));
		// The answer's temperature is Kelvin, shown rounded in Celsius: 303.75 K minus 273.15 is
		// 30.6, shown as "30.6" rounded to "31".
		assertEquals("" + Math.round(now.getJSONObject("main").getDouble("temp") - 273.15), text(header, R.id.txtDegrees));
		assertEquals(now.getJSONObject("main").getInt("humidity") + "%", text(header, R.id.txtHumidity));
		// The speed is appended as a double, so a JSON value of 3 gives "3.0 mps" and 3.1 gives
		// "3.1 mps".
		assertEquals(now.getJSONObject("wind").getDouble("speed") + " mps", text(header, R.id.txtWindSpeed));
		// Row 1 is the first forecast day: a day temperature of 31.6 gives "32℃".
		assertEquals(Math.round(days.getJSONObject(0).getJSONObject("temp").getDouble("day")) + "\u2103",
				text(lv.getAdapter().getView(1, null, lv), R.id.txtDegrees));

		// The current weather's icon and each forecast row's, loaded from the icon URLs.
		List<ImageView> icons = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Position 0 reuses the header view built earlier instead of inflating a fresh one,
			// since that is the view whose icon load has already started.
			icons.add((ImageView) (i == 0 ? header : lv.getAdapter().getView(i, null, lv)).findViewById(R.id.imgIcon));
		}
		// Passes only once every icon view, the header's included, has a drawable.
		TestSupport.idleUntil(() -> icons.stream().allMatch(icon -> icon.getDrawable() != null));
	}

	@Test
	public void withoutAFixShowsThePresetPlacesWeatherThoughLeftDuringTheLookup() {
		// The static locality is reset here so that a city kept from an earlier test cannot decide
		// the title.
		ReflectionHelpers.setStaticField(WeatherActivity.class, "locality", "");
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class).setup();
		// The activity is paused, stopped and has saved its state while the lookup is still held;
		// the held tasks then finish while it is stopped, and after the restart it must still show
		// the preset place.
		c.pause().stop().saveInstanceState(new Bundle());
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		c.restart().resume();
		TestSupport.idleUntil(() -> c.get().findViewById(android.R.id.list) != null);
		ListView lv = c.get().findViewById(android.R.id.list);
		View header = lv.getAdapter().getView(0, null, lv);
		TestSupport.idleUntil(() -> text(header, R.id.txtDegrees).length() > 0);
		assertEquals("Manila, PH", c.get().getSupportActionBar().getTitle().toString());
	}

	/**
	 * Text of the TextView with that id inside v, as a String.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
