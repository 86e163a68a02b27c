/*
 * Drives the tools grid and each tool screen under Robolectric, always reaching a tool as a user
 * does: build the grid, tap a cell, then build the tool from the intent that tap started. The
 * helpers chain in that order: open calls tap, and tap calls idleFor. The main looper is paused,
 * so posted work and timed steps run only when idleFor moves its clock forward. Fake services such
 * as the siren's media data, cameras, the orientation sensor and the siren preference are set up
 * before a tool is opened, so the screen finds them when it starts.
 */
package com.rentavio.tudlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.rentavio.tudlo.ui.activity.*;
import com.rentavio.tudlo.ui.adapter.ContactsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The tools grid and its eight tools, each opened from the grid as the app does (a tall screen shows all eight cells). */
@RunWith(TudloTestRunner.class)
@Config(qualifiers = "w360dp-h880dp")
public class ToolsTest {

	/**
	 * The Robolectric application, used for system services, the package name, strings and default
	 * preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idleFor(long ms) {
		// Moves the paused main looper's clock forward by ms and runs everything due by then; with
		// 0 it runs only what is already due, which the strobe checks rely on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a cell of the tools grid and answers the intent it starts after its 1 ms post. */
	private static Intent tap(ToolsActivity tools, int cell) {
		GridView grid = tools.findViewById(R.id.gridview);
		// The cell's child view, position and id are all passed as cell; getChildAt finds all
		// eight cells only because the tall screen qualifier lays every cell out.
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		// Without this idle the start has not happened yet and no started intent would be found.
		idleFor(1);
		// getNextStartedActivity consumes the intent, so repeated taps on one grid each answer
		// their own start.
		return shadowOf(tools).getNextStartedActivity();
	}

	/** Opens a tool as the app does: from a fresh tools grid. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(int cell) throws Exception {
		// A fresh grid per call, so no intent from an earlier tap is left to be read.
		Intent intent = tap(Robolectric.buildActivity(ToolsActivity.class).setup().get(), cell);
		// The tool's class comes from the started intent's component, so the controller's type
		// follows the cell; the unchecked cast relies on the caller's T matching that cell.
		Class<T> tool = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Building with the tapped intent hands the tool whatever extras the grid put in it; setup
		// runs create, start and resume.
		return Robolectric.buildActivity(tool, intent).setup();
	}

	@Test
	public void eachGridCellOpensItsTool() {
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		GridView grid = tools.findViewById(R.id.gridview);
		// Reading cell 1's label shows the cells are bound to their tools before any tap.
		assertEquals(tools.getString(R.string.siren), ((TextView) grid.getChildAt(1).findViewById(R.id.tool_text)).getText());
		// Expected tool per cell index; the open calls below use the same indices, for example 1
		// for the siren and 6 for the strobe.
		Class<?>[] order = { SafetyTipsActivity.class, SirenActivity.class, ImsafeActivity.class, HelpActivity.class,
				FlashlightActivity.class, CompassActivity.class, StrobelightActivity.class, ElibraryActivity.class };
		assertEquals(order.length, grid.getCount());
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i].getName(), tap(tools, i).getComponent().getClassName());
		}
	}

	@Test
	public void sirenPlaysLoopsAndStops() throws Exception {
		// Gives the shadow player a 1000 ms medium with no preparation delay for the siren's raw
		// resource URI; the screen must ask for exactly this URI or the player cannot load it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren_sound),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Records every player the screen creates, so the test can inspect one that it never gets
		// from the screen.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		ActivityController<SirenActivity> siren = open(1);
		assertTrue(players.isEmpty());
		View button = siren.get().findViewById(R.id.ibSiren);
		button.performClick();
		// 2500 ms is well past the 1000 ms medium, so a player still playing shows the sound loops
		// instead of ending.
		idleFor(2500);
		assertTrue(players.get(0).isPlaying());
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// With the preference on, the siren starts on open and stops when the screen is left.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_siren_key), true).commit();
		siren = open(1);
		// The last recorded player is the one the second opening started.
		MediaPlayer started = players.get(players.size() - 1);
		assertTrue(started.isPlaying());
		siren.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(started).getState());
	}

	@Test
	public void torchTurnsOnAndOffAndBlinks() throws Exception {
		CameraManager cameras = app.getSystemService(CameraManager.class);
		// Camera 0 has no flash information and camera 1 has a flash; all torch checks read camera
		// 1, so the screen has to pick the flash camera rather than the first one.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameras).addCamera("1", flash);

		ActivityController<FlashlightActivity> light = open(4);
		View button = light.get().findViewById(R.id.btnLight);
		button.performClick();
		assertTrue(shadowOf(cameras).getTorchMode("1"));
		button.performClick();
		assertFalse(shadowOf(cameras).getTorchMode("1"));
		// Turned on again so that pausing is what turns it off.
		button.performClick();
		light.pause();
		assertFalse(shadowOf(cameras).getTorchMode("1"));

		ActivityController<StrobelightActivity> strobe = open(6);
		button = strobe.get().findViewById(R.id.btnLight);
		button.performClick();
		// Runs the first blink step, already queued by the click.
		idleFor(0);
		assertTrue(shadowOf(cameras).getTorchMode("1"));
		// After 150 ms the torch is off and 100 ms later on again, which pins the blink's off
		// phase inside that window.
		idleFor(150);
		assertFalse(shadowOf(cameras).getTorchMode("1"));
		idleFor(100);
		assertTrue(shadowOf(cameras).getTorchMode("1"));
		button.performClick();
		// Half a second after the stop click the torch is still off, so no queued blink step turns
		// it back on.
		idleFor(500);
		assertFalse(shadowOf(cameras).getTorchMode("1"));
		// A running strobe is then left by pausing the screen, and must also stay dark.
		button.performClick();
		idleFor(0);
		strobe.pause();
		idleFor(500);
		assertFalse(shadowOf(cameras).getTorchMode("1"));
	}

	@Test
	public void compassShowsTheHeading() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// The orientation sensor is registered before the compass opens, so the screen can find it
		// when it starts.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);

		ActivityController<CompassActivity> compass = open(5);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 123.6f, 0, 0 }).build());
		// 123.6 degrees is rounded to 124 and shown with a space before the degree sign.
		assertEquals("124 \u00b0", ((TextView) compass.get().findViewById(R.id.tvHeading)).getText().toString());
	}

	@Test
	public void tipsAndHotlinesShowFilterAndDial() throws Exception {
		ListView tips = open(0).get().findViewById(R.id.lvTips);
		assertEquals(app.getResources().getStringArray(R.array.safety_tips)[0], ((TextView) tips.getChildAt(0)).getText());

		HelpActivity help = (HelpActivity) open(3).get();
		ListView hotlines = help.findViewById(R.id.lvHotlines);
		// Count before filtering, so the wait below ends once the filter has changed the list.
		int all = hotlines.getCount();
		((EditText) help.findViewById(R.id.etSearch)).setText("re");
		TestSupport.idleUntil(() -> hotlines.getCount() != all);
		idleFor(100);
		// Disaster Response, Fire, Red Cross, Rescue: a letter header on each but the second R.
		assertEquals(4, hotlines.getCount());
		// Row 2 is the first R entry and shows its letter header; row 3 is the second R and hides
		// it.
		assertEquals(View.VISIBLE, hotlines.getChildAt(2).findViewById(R.id.section).getVisibility());
		assertEquals(View.GONE, hotlines.getChildAt(3).findViewById(R.id.section).getVisibility());

		// Row 1 is the second match in the list above; clicking it opens the dialer, not a call.
		hotlines.performItemClick(hotlines.getChildAt(1), 1, 1);
		Intent dial = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:160", dial.getDataString());

		// An entry with a name and no numbers yet is listed with empty numbers.
		View row = new ContactsAdapter(help, new ArrayList<>(List.of("Barangay Hall:"))).getView(0, null, hotlines);
		assertEquals("", ((TextView) row.findViewById(R.id.txtNumbers)).getText().toString());
	}

	@Test
	public void imSafeHandsTheMessageToMessaging() throws Exception {
		ImsafeActivity imsafe = (ImsafeActivity) open(2).get();
		EditText message = imsafe.findViewById(R.id.etMessage);
		// The message box starts with the app's default safe message.
		assertEquals(app.getString(R.string.imsafe_message), message.getText().toString());
		message.setText("Safe at the town hall.");
		imsafe.findViewById(R.id.btnSend).performClick();
		Intent sms = shadowOf(imsafe).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS intent carries no recipient; the text travels in the sms_body extra.
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Safe at the town hall.", sms.getStringExtra("sms_body"));
	}

	@Test
	public void eLibraryShowsThreeTitledPagesOfLinks() throws Exception {
		ElibraryActivity library = (ElibraryActivity) open(7).get();
		ViewPager pager = library.findViewById(R.id.pager);
		// The title strip is the pager's first child; its child 1 holds the current page's title,
		// between the previous and next titles.
		PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(0);
		String[] titles = { "Websites", "Ebooks", "Videos" };
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			// No smooth scroll, and an idle of 0, so the title changes without an animation
			// running.
			pager.setCurrentItem(i, false);
			idleFor(0);
			assertEquals(titles[i], ((TextView) strip.getChildAt(1)).getText().toString());
		}
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// position, so position 2 finds the videos page.
		ListFragment videos = (ListFragment) library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		ListView links = videos.getListView();
		links.performItemClick(links.getChildAt(0), 0, 0);
		Intent view = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The first video row opens the first URL in the videos resource array.
		assertEquals(app.getResources().getStringArray(R.array.elibrary_videos)[0], view.getDataString());
	}
}
