/*
 * Shows the current weather and a daily forecast for the device's location. On a fresh start with
 * a network connection, the activity takes a GPS fix if one is available and otherwise keeps the
 * preset or last coordinates. GetAddressFromLocation then turns those coordinates into a locality
 * name off the main thread. When that task finishes, it puts a PlaceholderFragment in the
 * container. The fragment reads the static latitude, longitude and locality to build two
 * OpenWeatherMap requests on the shared Volley queue: one fills the list header with current
 * conditions, the other fills the list rows with the daily forecast. The static fields are the
 * only link between the activity and the fragment, and they keep their values across activity
 * instances in the same process.
 */
package com.rentavio.tudlo.ui.activity;

import android.app.ListFragment;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.data.model.DayForecast;
import com.rentavio.tudlo.data.model.Weather;
import com.rentavio.tudlo.ui.adapter.WeatherForecastArrayAdapter;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.GPSTracker;
import com.rentavio.tudlo.util.JSONWeatherParser;
import com.rentavio.tudlo.util.LocationFinder;
import com.rentavio.tudlo.util.TudloLibraryUtil;
import com.rentavio.tudlo.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class WeatherActivity extends AppCompatActivity {

	private Bundle mSavedInstanceState;
	private GPSTracker oGps;
	private LocationFinder mLocationFinder;
	/**
	 * Static so the background task can write it; nothing else in this file reads it.
	 */
	private static Address address;

	/**
	 * Fallback coordinates used when there is no GPS fix. Because they are static, a later
	 * instance in the same process starts from the last fix instead of these presets.
	 */
	private static double latitude = 14.60;
	private static double longitude = 120.98;
	/**
	 * Empty means no place name is known, and the fragment then queries by coordinates instead of
	 * by name. Only a non-null lookup result overwrites it, so a failed lookup leaves any earlier
	 * name in place.
	 */
	private static String locality = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);

		_InitViewAndEvents(savedInstanceState);
	}

	@Override
	public void onStop(){
		super.onStop();

		// The tracker is only created on a fresh start with a connection
		if (oGps != null) {
			oGps.stopUsingGPS();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up arrow simply closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the title, then starts location work only when there is no saved state. On recreation
	 * nothing new is started here, and the fragment manager is left to restore any fragment
	 * already added.
	 */
	private void _InitViewAndEvents(Bundle savedInstanceState) {
		TudloLibraryUtil.setPageTitle(this, getResources().getString(R.string.title_activity_weather), "activity");


		// Created on every start because the background lookup reads it.
		mLocationFinder = new LocationFinder(this);

		mSavedInstanceState = savedInstanceState;
		if (savedInstanceState == null) {
			// First incarnation of this activity.
			if(Util.isOnline(this)){
				oGps = new GPSTracker(WeatherActivity.this);
				// Without a fix the address task runs on the preset (or last) coordinates.
				if(oGps.canGetLocation()) {
					latitude = oGps.getLatitude();
					longitude = oGps.getLongitude();
				}
				// The fragment is added only from this task's onPostExecute, so an offline start
				// shows the alert and no weather fragment.
				new GetAddressFromLocation().execute();
			} else {
				Util.alertMessage(this, "No internet connection!");
			}
		}
	}

	/**
	 * Turns the static coordinates into a locality name in the background, then adds the weather
	 * fragment on the main thread.
	 */
	private class GetAddressFromLocation extends AsyncTask<Void, Void, String> {

		private String data = null;

		/**
		 * Any exception from the lookup or from reading the locality is caught and the task
		 * returns null. onPostExecute still runs and adds the fragment, which then falls back to
		 * coordinates or an earlier name.
		 */
		protected String doInBackground(Void... param) {
			try {

				address = mLocationFinder.getAddress(latitude, longitude);

				data = address.getLocality();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		protected void onPostExecute(String name) {
			if (name != null) {
				Log.i("Location", name);

				locality = name;
			}

			// Runs on the main thread after lookup, so locality is set before the fragment reads
			// it. The lookup may end after the screen has saved its state or is gone.
			if (isDestroyed()) {
				return;
			}
			// replace rather than add, so a repeated lookup leaves a single fragment in the
			// container.
			getFragmentManager().beginTransaction()
					.replace(R.id.container, new PlaceholderFragment())
					.commitAllowingStateLoss();
		}

	}

	/**
	 * Holds the daily forecast list, with a header view for current conditions. Both are filled by
	 * Volley callbacks, which Volley delivers on the main thread.
	 */
	public static class PlaceholderFragment extends ListFragment {

		private RequestQueue queue;
		private ImageLoader mImageLoader;

		private TextView date, condition, description, degrees, humidity,
				windSpeed;
		private ImageView icon;

		private Typeface tf, tfBold;
		private Weather weather;

		private ListView mLvWeatherForecast;
		private WeatherForecastArrayAdapter mAdapter;
		/**
		 * The adapter is given this same list instance, so the forecast parser fills it in place
		 * and the adapter only needs a notify.
		 */
		private ArrayList<DayForecast> mWeatherEntries = new ArrayList<DayForecast>();

		private ProgressBar loader;

		public PlaceholderFragment() {
		}

		/**
		 * Only inflates the layout and fetches the shared queue and image loader. Views are bound
		 * in onActivityCreated, once getListView() is available.
		 */
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.tudlo_fragment_weather, container, false);

			queue = Rentavio.getRequestQueue();
			mImageLoader = Rentavio.getImageLoader();

			weather = new Weather();

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			tf = TudloLibraryUtil.regularOpenSans(getActivity());
			tfBold = TudloLibraryUtil.boldOpenSans(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated with no parent because addHeaderView attaches it.
			View convertView = inflater.inflate(
					R.layout.tudlo_fragment_weather_listheader, null);

			date = convertView.findViewById(R.id.txtDate);
			condition = convertView.findViewById(R.id.txtCondition);
			description = convertView.findViewById(R.id.txtDescription);
			degrees = convertView.findViewById(R.id.txtDegrees);
			humidity = convertView.findViewById(R.id.txtHumidity);
			windSpeed = convertView.findViewById(R.id.txtWindSpeed);
			icon = convertView.findViewById(R.id.imgIcon);
			loader = convertView.findViewById(R.id.progressBar);

			TextView celcius = convertView.findViewById(R.id.txtCelcius);
			celcius.setTypeface(tfBold);
			date.setTypeface(tfBold);
			condition.setTypeface(tfBold);
			description.setTypeface(tfBold);
			degrees.setTypeface(tfBold);
			humidity.setTypeface(tfBold);
			windSpeed.setTypeface(tfBold);

			mLvWeatherForecast = getListView();
			// The header becomes list position 0, so forecast rows start at position 1.
			mLvWeatherForecast.addHeaderView(convertView);

			mAdapter = new WeatherForecastArrayAdapter(getActivity(), 0,
					mWeatherEntries, Rentavio.getImageLoader());
			mLvWeatherForecast.setAdapter(mAdapter);

			//Weather
			String url;
			// A known place name is preferred, and coordinates are used only when there is no
			// name. For example, "San José" encodes to "San+Jos%C3%A9". If encoding throws, the
			// raw name is sent.
			if(!locality.isEmpty()) {
				String query = locality;
				try {
					query = URLEncoder.encode(locality, "utf-8");
				} catch (Exception e) {}

				// No units parameter is sent here, so the success listener converts the
				// temperature from Kelvin.
				url = "http://api.openweathermap.org/data/2.5/weather?q=" + query + "&type=accurate&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			} else {
				url = "http://api.openweathermap.org/data/2.5/weather?lat=" + WeatherActivity.latitude + "&lon=" + WeatherActivity.longitude + "&type=accurate&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			}

			// Both requests are queued back to back and may finish in either order. Each listener
			// touches only its own part of the screen.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, "",
					createWeatherReqSuccessListener(),
					createWeatherReqErrorListener());
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(jsonObjectRequest);

			// The daily request asks for metric units and eight entries (cnt=8).
			url = "";
			if(!locality.isEmpty()) {
				String query = locality;
				try {
					query = URLEncoder.encode(locality, "utf-8");
				} catch (Exception e) {}

				url = "http://api.openweathermap.org/data/2.5/forecast/daily?q=" + query + "&type=accurate&mode=json&units=metric&cnt=8&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			} else {
				url = "http://api.openweathermap.org/data/2.5/forecast/daily?lat=" + WeatherActivity.latitude + "&lon=" + WeatherActivity.longitude + "&type=accurate&mode=json&units=metric&cnt=8&APPID=YOUR_OPENWEATHERMAP_APP_ID";
			}

			Log.i("URL", url);

			jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, "",
					createDailyWeatherReqSuccessListener(), createDailyWeatherReqErrorListener());
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			queue.add(jsonObjectRequest);
		}

		private Response.Listener<JSONObject> createWeatherReqSuccessListener() {
			return new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Any parse or display failure is logged and hides the spinner, leaving the
					// header partly filled.
					try {
						// Replaces the empty Weather created in onCreateView.
						weather = JSONWeatherParser.getWeather(response);
						// The title becomes "City, Country" from the response.
						TudloLibraryUtil.setPageTitle(getActivity(), weather.location.getCity() + ", " + weather.location.getCountry(), "activity");

						// In the temperature line below, a reading of 300.65 K minus 273.15 is
						// 27.5, which Math.round shows as "28".
						date.setText(weather.getStringDate());
						condition.setText(Html.fromHtml(weather.currentCondition
								.getCondition()));
						description.setText(Html.fromHtml(weather.currentCondition
								.getDescr()));
						// Kelvin to Celsius
						degrees.setText(Math.round((weather.temperature.getTemp() - 273.15))
								+ "");
						humidity.setText(weather.currentCondition.getHumidity() + "%");
						windSpeed.setText(weather.wind.getSpeed() + " mps");

						Log.i("Condition icon",
								weather.currentCondition.getIconURL());

						// The icon loads asynchronously; the spinner is hidden right away, not
						// when the image arrives.
						mImageLoader
								.displayImage(weather.currentCondition.getIconURL(),
										icon, Rentavio.getGalleryImageOption());

						loader.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
						loader.setVisibility(View.GONE);
					}
				}
			};
		}

		private Response.ErrorListener createWeatherReqErrorListener() {
			return new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("Event error:", error.toString());
					// Hides the spinner so a failed request does not leave it running; the header
					// keeps its layout defaults.
					loader.setVisibility(View.GONE);
				}
			};
		}

		private Response.Listener<JSONObject> createDailyWeatherReqSuccessListener() {
			return new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Fills mWeatherEntries, the adapter's own list, then notifies once. On a
						// parse error no notify is sent.
						JSONWeatherParser.getForecastWeather(response, mWeatherEntries);

						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}

		private Response.ErrorListener createDailyWeatherReqErrorListener() {
			return new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Only logged: the spinner belongs to the current-weather request, so a failed
					// forecast leaves the rows as they were.
					Log.e("Event error:", error.toString());
				}
			};
		}
	}
}
