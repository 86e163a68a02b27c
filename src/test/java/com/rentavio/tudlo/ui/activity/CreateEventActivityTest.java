/*
 * Exercises the event form against the feed and push servers that TestSupport.call reaches:
 * picking a place, sending with and without a photo, stopping location updates, and the signed-out
 * prompt. setUp grants permissions, supplies a GPS fix and clears the screen's static place and
 * photo. ManilaGeocoder answers every reverse lookup with one fixed address, so start can wait
 * until the location label shows it. send links the form to the main feed: it opens MainActivity,
 * counts the pushes, submits the form, then waits in turn for the new push, for the event on top
 * of the feed, and for the install's subscription.
 */
package com.rentavio.tudlo.ui.activity;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.TestSupport;
import com.rentavio.tudlo.TudloTestRunner;
import com.rentavio.tudlo.data.model.EventItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ManilaGeocoder replaces Geocoder.getFromLocation for every test in this class.
 */
@RunWith(TudloTestRunner.class)
@Config(shadows = CreateEventActivityTest.ManilaGeocoder.class)
public class CreateEventActivityTest {

	/**
	 * Base of the push service; the tests read its pushes and installations collections as JSON
	 * arrays.
	 */
	private static final String PARSE = "https://api.parse.com/1/", PUSHES = PARSE + "pushes";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Granted up front so the location, camera and photo paths run without a permission
		// prompt.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(14.6);
		fix.setLongitude(120.98);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known fix is what the screen geocodes; the pause test later disables this
		// provider to cover having no fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The screen keeps the picked place and photo in static fields, which outlive a test; with a
		// place set it shows that place instead of looking up the address.
		ReflectionHelpers.setStaticField(CreateEventActivity.class, "mPlaceName", null);
		ReflectionHelpers.setStaticField(CreateEventActivity.class, "imagePath", null);
	}

	/**
	 * The geocoder's answer. ShadowGeocoder keeps its addresses per Geocoder, and the screen makes
	 * its own (LocationFinder) and asks it in onCreate, on a background thread, before a test can reach it.
	 */
	@Implements(Geocoder.class)
	public static class ManilaGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Quezon Blvd");
			address.setAddressLine(1, "Quiapo");
			address.setAdminArea("Metro Manila");
			address.setLocality("Manila");
			// The query's own coordinates are echoed, so the address sits at whatever fix was
			// asked about.
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Arrays.asList(address);
		}
	}

	/** Starts the screen signed in, with the geocoder knowing the GPS fix's address. */
	private CreateEventActivity start(Intent intent) throws Exception {
		// Signed in first, because a signed-out screen shows the sign-in dialog instead of the
		// form.
		TestSupport.signIn("ana@example.com", "ana-pass");
		CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class, intent).setup().get();
		// The address is looked up on a background thread, so the test waits for the label rather
		// than reading it right after setup.
		TestSupport.idleUntil(() -> activity.postLocation.getText().toString().equals("Quezon Blvd, Quiapo, Metro Manila"));
		return activity;
	}

	/**
	 * Flattens the adapter's map items into "name / vicinity;" per row, for example "Rizal Park /
	 * Roxas Blvd, Ermita, Manila;".
	 */
	private static String names(ListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> place = (Map<?, ?>) adapter.getItem(i);
			names.append(place.get("name")).append(" / ").append(place.get("vicinity")).append(';');
		}
		return names.toString();
	}

	@Test
	public void nearbyPlacesSearchAndPickSetTheLabel() throws Exception {
		CreateEventActivity activity = start(null);

		activity.postLocation.performClick();
		// Clicking the label opens the nearby list, whose adapter appears only once its lookup has
		// answered.
		TestSupport.idleUntil(() -> activity.nearbyPlacesLv.getAdapter() != null);
		assertEquals(View.VISIBLE, activity.nearbyLocationsLayout.getVisibility());
		// The first two rows come from the geocoded address, the full one and then the city part;
		// the places follow them.
		assertEquals("Your current location / Quezon Blvd, Quiapo, Metro Manila;Your city location / Quiapo, Metro Manila;"
				+ "Quiapo Church / Quezon Blvd, Quiapo, Manila;", names(activity.nearbyPlacesLv.getAdapter()));

		// A search sets a new adapter, so the wait compares against the old one instead of a
		// count.
		ListAdapter nearby = activity.nearbyPlacesLv.getAdapter();
		activity.searchView.setQuery("park", true);
		TestSupport.idleUntil(() -> activity.nearbyPlacesLv.getAdapter() != nearby);
		ListAdapter found = activity.nearbyPlacesLv.getAdapter();
		assertEquals("Rizal Park / Roxas Blvd, Ermita, Manila;", names(found));

		// A freshly made row view is passed as the clicked view, together with position 0.
		activity.nearbyPlacesLv.performItemClick(found.getView(0, null, activity.nearbyPlacesLv), 0, 0);
		assertEquals("Rizal Park", activity.postLocation.getText().toString());
		assertEquals(View.VISIBLE, activity.createEventLayout.getVisibility());
	}

	private static JSONArray array(String url) {
		try {
			// A null body makes a plain request; checked exceptions are wrapped so the helper can
			// run inside the idleUntil lambdas.
			return new JSONArray(TestSupport.call(url, null).getString("body"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the text from the form with the main screen open; answers the server's newest event once
	 * the push announcing it has arrived and it is on top of the "all" feed.
	 */
	private JSONObject send(CreateEventActivity activity, String text) throws Exception {
		// The main screen is built first and its feed loaded past the footer, so it can later show
		// the new event on top.
		ListView feed = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.list);
		TestSupport.idleUntil(() -> feed.getAdapter().getCount() > 1);
		// The push count before sending; the new push is then found at exactly this index.
		int pushes = array(PUSHES).length();
		activity.txtEventMessage.setText(text);
		shadowOf(activity).clickMenuItem(R.id.action_event_send);
		// Sending finishes the form right away; the upload and push are only checked afterwards by
		// waiting.
		assertTrue(activity.isFinishing());
		TestSupport.idleUntil(() -> array(PUSHES).length() > pushes);
		JSONObject push = array(PUSHES).getJSONObject(pushes);
		assertEquals("[\"rentavio\"]", push.getJSONArray("channels").toString());
		assertEquals("Event", push.getJSONObject("data").getString("type"));
		// count=1 asks the feed for its newest event only.
		JSONObject top = array(TestSupport.FEED + "feeds/all.json?count=1").getJSONObject(0);
		assertEquals(text, top.getString("text"));
		TestSupport.idleUntil(() -> ((EventItem) feed.getAdapter().getItem(0)).text.equals(text));
		// The feed subscribes this install to the new event's channel.
		TestSupport.idleUntil(() -> array(PARSE + "installations").toString().contains("\"rentavio_feed_" + top.optString("id") + "\""));
		return top;
	}

	@Test
	public void sendingWithoutPhotoAddsTheEventWithThePickedPlaceUnchanged() throws Exception {
		CreateEventActivity activity = start(null);
		// With an empty message the form only shows a toast and stays open.
		shadowOf(activity).clickMenuItem(R.id.action_event_send);
		assertEquals("Please add an event message", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The form declares UTF-8: the ñ and the non-Latin letters come back as typed.
		activity.postLocation.performClick();
		TestSupport.idleUntil(() -> activity.nearbyPlacesLv.getAdapter() != null);
		ListAdapter nearby = activity.nearbyPlacesLv.getAdapter();
		activity.searchView.setQuery("Parañaque", true);
		TestSupport.idleUntil(() -> activity.nearbyPlacesLv.getAdapter() != nearby);
		activity.nearbyPlacesLv.performItemClick(activity.nearbyPlacesLv.getAdapter().getView(0, null, activity.nearbyPlacesLv), 0, 0);
		// nanoTime makes each run's text unique, so the newest-event check in send cannot match an
		// older event.
		JSONObject event = send(activity, "Flood in Parañaque 洪水 " + System.nanoTime());
		assertEquals("Parañaque City Hall", event.getJSONObject("place").getString("name"));
		assertEquals("San Antonio Ave, Parañaque", event.getJSONObject("place").getString("address"));
		// With no photo the event carries no files key at all.
		assertFalse(event.has("files"));
	}

	@Test
	public void sendingWithPickedPhotoUploadsIt() throws Exception {
		CreateEventActivity form = start(null);
		// The add-photo button starts the picker, which is built here from that started intent.
		form.findViewById(R.id.imgAddPhoto).performClick();
		SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		// The picker asks for content with GET_CONTENT as soon as it is set up.
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 40 by 30 JPEG is registered for the URI, so the screen has bytes to read and
		// upload.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
		// A successful result finishes the picker and starts the form again with the picked photo.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(picker.isFinishing());

		Intent picked = shadowOf(picker).getNextStartedActivity();
		// A copy of the intent, so picked stays unchanged for the removal check below.
		CreateEventActivity withPhoto = start(new Intent(picked));
		assertEquals(View.VISIBLE, withPhoto.imgRemovePhoto.getVisibility());
		// Left and opened again from the menu: the photo stays attached and goes with the event.
		shadowOf(withPhoto).clickMenuItem(android.R.id.home);
		// Opened without an intent, the form still has the photo, because the path lives in a
		// static field.
		CreateEventActivity reopened = start(null);
		assertEquals(View.VISIBLE, reopened.imgRemovePhoto.getVisibility());
		String text = "Fire near Quiapo 火事 " + System.nanoTime();
		JSONObject event = send(reopened, text);
		assertEquals(text, event.getString("text"));
		assertEquals("Quezon Blvd, Quiapo, Metro Manila", event.getJSONObject("place").getString("name"));
		String link = event.getJSONObject("files").getString("link");
		// The link the server stored for the upload answers with status 200.
		assertEquals(200, TestSupport.call(link, null).getInt("status"));

		// A removed photo stays removed when the screen is made again (a rotation).
		ActivityController<CreateEventActivity> removed = Robolectric.buildActivity(CreateEventActivity.class, picked).setup();
		removed.get().findViewById(R.id.imgRemovePhoto).performClick();
		removed.recreate();
		assertEquals(View.GONE, removed.get().imgRemovePhoto.getVisibility());

		// Back without a pick: the form again, without a photo.
		SelectPhotoActivity cancelled = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
		// A cancelled result has no data intent.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Intent back = shadowOf(cancelled).getNextStartedActivity();
		assertEquals(CreateEventActivity.class.getName(), back.getComponent().getClassName());
		assertFalse(back.hasExtra("imagePath"));
	}

	@Test
	public void pauseStopsEveryTrackerAndWithoutAFixTheEventIsStillSent() throws Exception {
		TestSupport.signIn("ana@example.com", "ana-pass");
		LocationManager lm = app.getSystemService(LocationManager.class);
		// Setup and then pause: any location listener registered during setup must be gone.
		Robolectric.buildActivity(CreateEventActivity.class).setup().pause();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// With GPS off there is no fix; send must still deliver the event.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CreateEventActivity noFix = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
		send(noFix, "Smoke seen " + System.nanoTime());
	}

	@Test
	public void signedOutTheDialogOpensSigninOrSignup() {
		CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
		// 200 ms of idling before the dialog is read, and 400 ms after the login click before the
		// started screen is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowDialog.getLatestDialog().findViewById(R.id.bntLogin).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(SigninActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Sending the user to sign in also closes the form.
		assertTrue(activity.isFinishing());

		CreateEventActivity again = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSignup).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
