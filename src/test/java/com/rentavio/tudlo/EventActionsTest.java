/*
 * Robolectric tests of the event actions on MainActivity's feed rows and on EventDetailActivity.
 * Each test seeds events on the feed server with newEvent, signs in through TestSupport.signIn and
 * opens the feed with openFeed. It then finds rows by the post id shown in txtPostId. Results are
 * checked in the views and again by reading the server back with get or call. openFeed sets main,
 * so it must run before list, row or menu are used.
 */
package com.rentavio.tudlo;

import static com.rentavio.tudlo.TestSupport.FEED;
import static com.rentavio.tudlo.TestSupport.call;
import static com.rentavio.tudlo.TestSupport.idleUntil;
import static com.rentavio.tudlo.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.rentavio.tudlo.ui.activity.EditEventActivity;
import com.rentavio.tudlo.ui.activity.EventDetailActivity;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.adapter.TudloMapInfoWindowAdapter;
import com.rentavio.tudlo.ui.fragment.EventFragment;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Event actions from MainActivity's feed rows (support, the row menu, edit) and the detail screen. */
@RunWith(TudloTestRunner.class)
public class EventActionsTest {
	private MainActivity main;

	/** Answers the server's JSON (a GET when form is null). */
	private static JSONObject get(String path, String form) {
		// Checked exceptions are rethrown unchecked, so get can be called inside idleUntil
		// conditions, which can't throw them.
		try {
			return new JSONObject(call(FEED + path, form).getString("body"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Posts an event as the sample user; answers its id. */
	private static String newEvent(String user, String form) throws Exception {
		// The sample user named by user signs in with the name plus "-pass" as password. The event
		// is then created with that token; form must already be URL-encoded.
		String token = get("users/signin.json", "email=" + user + "@example.com&password=" + user + "-pass").getString("access_token");
		return get("feeds/create.json", "access_token=" + token + "&" + form).getString("id");
	}

	private void openFeed() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait needs more than one row laid out, not just the list existing, because the feed
		// loads asynchronously after setup.
		idleUntil(() -> list() != null && list().getChildCount() > 1);
	}

	/**
	 * The fragment and its view exist only once the feed has loaded, so the fragments are searched
	 * on each call. Until then this returns null, which openFeed's wait allows for.
	 */
	private ListView list() {
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof EventFragment && f.getView() != null) return ((EventFragment) f).getListView();
		return null;
	}

	/** The shown row of the event, or null. */
	private View row(String id) {
		// Only rows laid out as children are searched, so an event scrolled out of view returns
		// null just as a removed one does.
		for (int i = 0; i < list().getChildCount(); i++) {
			View r = list().getChildAt(i);
			TextView t = r.findViewById(R.id.txtPostId);
			if (t != null && id.equals(t.getText().toString())) return r;
		}
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void menu(String id, int item) {
		row(id).findViewById(R.id.ibEventMenu).performClick();
		// The row's button opens a popup. The test asserts the item is visible and invokes the
		// popup's click listener with it directly.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem it = popup.getMenu().findItem(item);
		assertTrue(it.isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(it);
	}

	@Test
	public void supportCountsUpAndBackAndTheServerFollows() throws Exception {
		String id = newEvent("ben", "message=Support+me");
		signIn("ana@example.com", "ana-pass");
		openFeed();
		row(id).findViewById(R.id.eventSupport).performClick();
		// The count changes on the row at once. The server is then polled until likes.total
		// reaches 1.
		assertEquals("1", text(row(id), R.id.txtSupport));
		idleUntil(() -> get("feeds/show.json?id=" + id, null).optJSONObject("likes").optInt("total") == 1);
		row(id).findViewById(R.id.eventSupport).performClick();
		// With no supports, the label reads "Support" instead of 0.
		assertEquals("Support", text(row(id), R.id.txtSupport));
		idleUntil(() -> get("feeds/show.json?id=" + id, null).optJSONObject("likes").optInt("total") == 0);
	}

	@Test
	public void signedOutSupportAndRemarkSaySignInFirst() throws Exception {
		openFeed();
		View row = list().getChildAt(0);
		// Signed out, the parent of the menu button is GONE, so the whole menu area is hidden.
		assertEquals(View.GONE, ((View) row.findViewById(R.id.ibEventMenu).getParent()).getVisibility());
		row.findViewById(R.id.eventSupport).performClick();
		assertEquals("Please sign-in first.", ShadowToast.getTextOfLatestToast());
		// The reset makes the next assertion see the detail screen's toast rather than the row's.
		ShadowToast.reset();
		list().getChildAt(0).findViewById(R.id.text).performClick();
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) detail.findViewById(R.id.etRemark)).setText("Hello");
		detail.findViewById(R.id.btnSendRemark).performClick();
		assertEquals("Please sign-in first.", ShadowToast.getTextOfLatestToast());

		// Signed in, the same row bound again shows its menu.
		signIn("ana@example.com", "ana-pass");
		// Passing the old row as convertView makes the adapter bind it again under the new
		// session.
		list().getAdapter().getView(0, row, list());
		assertEquals(View.VISIBLE, ((View) row.findViewById(R.id.ibEventMenu).getParent()).getVisibility());
	}

	@Test
	public void othersEventsAreHiddenAndReported() throws Exception {
		String hide = newEvent("ben", "message=Hide+me"), spam = newEvent("ben", "message=Spam");
		String token = signIn("ana@example.com", "ana-pass").getString("access_token");
		openFeed();
		menu(hide, R.id.hideEvent);
		idleUntil(() -> row(hide) == null);
		// The hidden event must be gone from the feed the server returns for this token, not just
		// from the list.
		assertFalse(call(FEED + "feeds/all.json?count=20&since_id=0&max_id=0&access_token=" + token, null).getString("body").contains("\"Hide me\""));
		menu(spam, R.id.spamEvent);
		idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.event_reported)));
		// Reporting once more by hand answers 2, which proves the app's own report reached the
		// server.
		assertEquals(2, get("feeds/report.json", "access_token=" + token + "&id=" + spam).getInt("reports"));
	}

	@Test
	public void ownEventIsDeleted() throws Exception {
		String id = newEvent("ana", "message=Delete+me");
		signIn("ana@example.com", "ana-pass");
		openFeed();
		menu(id, R.id.deleteEvent);
		idleUntil(() -> row(id) == null);
		// After deletion, the server answers 404 for the event.
		assertEquals(404, call(FEED + "feeds/show.json?id=" + id, null).getInt("status"));
	}

	@Test
	public void editedTextReachesTheRowAndTheServer() throws Exception {
		String id = newEvent("ana", "message=Old+text");
		signIn("ana@example.com", "ana-pass");
		openFeed();
		menu(id, R.id.editEvent);
		// The edit screen is started for a result. The test builds it from that intent and
		// afterwards hands its result back to main itself with receiveResult.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.text)).setText("New text");
		shadowOf(edit).clickMenuItem(R.id.action_event_send);
		idleUntil(edit::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("New text", text(row(id), R.id.text));
		assertEquals("New text", get("feeds/show.json?id=" + id, null).getString("text"));
	}

	@Test
	public void detailShowsTheEventItsMarkerAndRemarksAndAddsOne() throws Exception {
		// The geo fields use bracketed, URL-encoded keys for lat, lng and name.
		String id = newEvent("ben", "message=Bridge+out&geo%5Blat%5D=14.596&geo%5Blng%5D=120.977&geo%5Bname%5D=Jones+Bridge");
		String token = signIn("ana@example.com", "ana-pass").getString("access_token");
		get("feeds/remarks/create.json", "access_token=" + token + "&id=" + id + "&message=Seen+it");
		openFeed();
		row(id).findViewById(R.id.text).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
		ListView remarks = detail.findViewById(android.R.id.list);
		// Two entries means the event itself at position 0 plus the one remark. The condition also
		// waits for the info window's txtTitle to appear inside the map view.
		idleUntil(() -> remarks.getCount() == 2 && ((View) detail.findViewById(R.id.map)).findViewById(R.id.txtTitle) != null);
		assertEquals("Bridge out", text(remarks.getChildAt(0), R.id.text));
		assertEquals("Jones Bridge", text(detail.findViewById(R.id.map), R.id.txtTitle));
		assertEquals("Bridge out", text(detail.findViewById(R.id.map), R.id.txtSnippet));
		// The info window's view is shared: a marker without title or snippet shows neither of the last one's.
		TudloMapInfoWindowAdapter windows = new TudloMapInfoWindowAdapter(detail);
		// The first marker fills the shared view, so the second, empty marker tests that its title
		// and snippet are reset.
		windows.getInfoContents(new Marker(new MarkerOptions().title("Jones Bridge").snippet("Bridge out"), m -> {}));
		View window = windows.getInfoContents(new Marker(new MarkerOptions(), m -> {}));
		assertEquals("", text(window, R.id.txtTitle));
		assertEquals("", text(window, R.id.txtSnippet));
		// A null convertView makes the adapter build a fresh view for position 1, whether or not
		// that row is laid out.
		assertEquals("Seen it", text(remarks.getAdapter().getView(1, null, remarks), R.id.text));
		((EditText) detail.findViewById(R.id.etRemark)).setText("On my way");
		detail.findViewById(R.id.btnSendRemark).performClick();
		// A third entry means the sent remark came back from the server and was added to the list.
		idleUntil(() -> remarks.getCount() == 3);
		assertEquals("On my way", text(remarks.getAdapter().getView(2, null, remarks), R.id.text));
	}
}
