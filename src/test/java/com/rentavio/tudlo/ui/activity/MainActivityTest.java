/*
 * Checks the main screen's event feed, drawer and menu, waiting on the feed server that
 * TestSupport reaches instead of on fixed delays. startFeed builds MainActivity in touch mode,
 * keeps it in the static main field for later lookups, and waits until the adapter holds more than
 * its footer row. Tests then post events to the server directly with TestSupport.call and check
 * how refresh, paging, a pushed event and a malformed page change the adapter. Drawer tests pick
 * rows by position, from nearby events to a subscribed account's tweets.
 */
package com.rentavio.tudlo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.TestSupport;
import com.rentavio.tudlo.TudloTestRunner;
import com.rentavio.tudlo.data.model.EventItem;
import com.rentavio.tudlo.data.model.SubscriptionItem;
import com.rentavio.tudlo.data.model.TweetItem;
import com.rentavio.tudlo.ui.adapter.TweetAdapter;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.ui.fragment.EventFragment;
import com.rentavio.tudlo.util.SessionManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(TudloTestRunner.class)
public class MainActivityTest {

	/**
	 * Reassigned by each test that builds the screen, so it always refers to the current test's
	 * activity.
	 */
	private static MainActivity main;

	/** Starts the main screen and waits for the first page of the "all" feed. */
	private static ListView startFeed() {
		// Touch mode is set before the screen is built, as on a device after the user has touched
		// it.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(android.R.id.list);
		// More than one row, because the footer row is present even before any event arrives.
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	private static EventItem event(ListView list, int i) {
		// Positions before the footer hold EventItems; the cast fails on the footer.
		return (EventItem) list.getAdapter().getItem(i);
	}

	@Test
	public void allFeedShowsAPageOfEvents() throws Exception {
		ListView list = startFeed();
		JSONArray page = new JSONArray(TestSupport.call(TestSupport.FEED + "feeds/all.json?count=20", null).getString("body"));
		// A page of 20 plus the footer gives 21.
		assertEquals(21, list.getAdapter().getCount()); // 20 events and the footer
		assertEquals(page.getJSONObject(0).getString("text"), event(list, 0).text);
		assertEquals(page.getJSONObject(19).getString("id"), event(list, 19).id);
		assertEquals(View.GONE, main.findViewById(R.id.no_network).getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsTheOlderPage() {
		ListView list = startFeed();
		// Selecting position 20, the footer, is what starts loading the older page.
		list.setSelection(20);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 21);
		// Feed ids grow with time, so a lower id at row 20 means an older event.
		assertTrue(Integer.parseInt(event(list, 20).id) < Integer.parseInt(event(list, 19).id));
	}

	@Test
	public void pullToRefreshPutsTheNewerEventsOnTopNewestFirst() throws Exception {
		ListView list = startFeed();
		String older = "Refresh test " + System.nanoTime(), message = older + " newer";
		// Posted in this order, so the second message is the newest and must end up first.
		TestSupport.call(TestSupport.FEED + "feeds/create.json", "access_token=token-ana&message=" + older);
		TestSupport.call(TestSupport.FEED + "feeds/create.json", "access_token=token-ana&message=" + message);
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
		// The refresh listener is read from SwipeRefreshLayout's internal field, so onRefresh can
		// be called without a swipe gesture.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// 21 rows plus the two new events gives 23.
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 23);
		assertEquals(message, event(list, 0).text);
		assertEquals(older, event(list, 1).text);
	}

	@Test
	public void aPostedEventIsParsedOffTheListAndPutOnTopByTheMainThread() throws Exception {
		ListView list = startFeed();
		String json = TestSupport.call(TestSupport.FEED + "feeds/create.json", "access_token=token-ana&message=Pushed").getString("body");
		List<Runnable> held = new ArrayList<>();
		// Background work is held in this list instead of running, so the test decides when the
		// parse happens.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		main.appendNewEvent(json);
		// Runs the held parse now on the test thread; only its answer goes to the main looper.
		held.forEach(Runnable::run);
		// The list lays its rows out (as on a touch) between the parse and its answer on the main thread.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		TestSupport.idleUntil(() -> "Pushed".equals(event(list, 0).text));
	}

	@Test
	public void aPageWhoseLastEntryIsMalformedPagesOnFromItsLastId() throws Exception {
		ListView list = startFeed();
		EventFragment feed = (EventFragment) main.getSupportFragmentManager().findFragmentById(R.id.event_container);
		// count=2 with max_id taken from row 19 fetches two events older than the current page.
		JSONArray page = new JSONArray(TestSupport.call(TestSupport.FEED + "feeds/all.json?count=2&max_id=" + event(list, 19).id, null).getString("body"));
		// parseEvents gets the page with a string as its last entry.
		ReflectionHelpers.callInstanceMethod(feed, "parseEvents", ClassParameter.from(JSONArray.class, page.put("not an event")));
		// 21 rows plus the two valid events gives 23; the string adds no row.
		assertEquals(23, list.getAdapter().getCount());
		// The next page is asked from the last valid entry, index 1, not from the malformed one
		// after it.
		assertEquals(page.getJSONObject(1).getInt("id"), (int) ReflectionHelpers.getField(feed, "max_id"));
	}

	@Test
	public void drawerNearbyShowsEventsNearTheFixOnceThereIsOne() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		startFeed();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer position 2 is the nearby feed; the click needs no row view.
		drawer.performItemClick(null, 2, 0);
		assertEquals("nearby", main.currentEvent);
		ListView list = main.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		// With no fix the list holds only the footer, and no location listener is registered.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(14.6);
		fix.setLongitude(120.98);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A layout pass is requested after the fix exists, and the test waits for events to
		// arrive.
		list.requestLayout();
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 1);
		// Every event, footer excluded, must lie within 0.1 of the fix's latitude of 14.6.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			assertEquals(14.6, Double.parseDouble(event(list, i).lat), 0.1);
	}

	@Test
	public void subscriptionShowsTheAccountsTweets() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Subscriptions are listed after the drawer's first three rows, so a count above 3 means
		// they have loaded.
		TestSupport.idleUntil(() -> drawer.getAdapter().getCount() > 3);
		int pagasa = 3;
		while (!"dost_pagasa".equals(((SubscriptionItem) drawer.getAdapter().getItem(pagasa))._screenName)) pagasa++;
		drawer.performItemClick(null, pagasa, 0);
		ListView tweets = main.findViewById(R.id.tweet_list);
		TestSupport.idleUntil(() -> tweets.getAdapter().getCount() > 0);
		assertTrue(main.showTweet);
		assertEquals(View.VISIBLE, tweets.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.event_container).getVisibility());
		int withMedia = 0;
		for (int i = 0; i < tweets.getAdapter().getCount(); i++) {
			TweetItem tweet = (TweetItem) tweets.getAdapter().getItem(i);
			assertEquals("dost_pagasa", tweet.screenName);
			if (!tweet.mediaUrl.isEmpty()) withMedia++;
		}
		// Exactly one of the account's tweets carries a media URL.
		assertEquals(1, withMedia);
		// An empty media URL made at run time, as a parsed one is: no picture slot.
		TweetItem plain = new TweetItem("Clear skies", "dost_pagasa", "PAGASA", "Wed Dec 16 08:00:00 +0000 2026", "", new String());
		View row = new TweetAdapter(main, 0, Collections.singletonList(plain), Rentavio.getImageLoader()).getView(0, null, tweets);
		assertEquals(View.GONE, row.findViewById(R.id.ivPic).getVisibility());
	}

	@Test
	public void offlineShowsTheNoNetworkView() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen shows its offline view right at setup.
		shadowOf(cm).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_network).getVisibility());
	}

	@Test
	public void menuFollowsTheSessionAndSignsOut() throws Exception {
		SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
		// A stored session with a token and an id makes the menu show the signed-in items.
		session.createLoginSession("token-menu", new JSONObject().put("id", "99"));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// Create and then prepare on a RoboMenu, the order the framework calls them in.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_signin).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_update_password);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("viewType", 0));

		// Kept so the test can show that signing out replaces the feed view.
		View feed = main.findViewById(android.R.id.list);
		shadowOf(main).clickMenuItem(R.id.action_signout);
		assertFalse(session.isLoggedIn());
		assertNotSame(feed, main.findViewById(android.R.id.list));
		// Prepared again so the menu shows the signed-out items.
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_signin).isVisible());
		assertFalse(menu.findItem(R.id.action_update_info).isVisible());
	}
}
