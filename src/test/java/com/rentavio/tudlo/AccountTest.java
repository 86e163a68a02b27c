/*
 * Robolectric tests of sign-up, sign-in, sign-out and profile edits against the feed server at
 * TestSupport.FEED. Each test checks both what SessionManager stored and what the screens showed,
 * and the profile test also reads the server back. type fills fields by resource name, and submit
 * clicks R.id.submit and runs the main looper until the screen finishes or a new toast appears.
 * Emails carry System.nanoTime, so repeated runs against the same server never meet an account
 * that already exists.
 */
package com.rentavio.tudlo;

import static com.rentavio.tudlo.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.rentavio.tudlo.ui.activity.EditProfileActivity;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.activity.SigninActivity;
import com.rentavio.tudlo.ui.activity.SignupActivity;
import com.rentavio.tudlo.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(TudloTestRunner.class)
public class AccountTest {

	/**
	 * Built on the application context, so it reads the same private preferences that the
	 * activities write the session into.
	 */
	private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/**
	 * Arguments alternate id name and text: ("email", a, "password", b) fills two fields. Names
	 * are resolved to ids at run time, and an odd count throws on the last, unpaired name.
	 */
	private static void type(Activity a, String... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			field(a, a.getResources().getIdentifier(idsAndTexts[i], "id", a.getPackageName())).setText(idsAndTexts[i + 1]);
		}
	}

	/** Clicks the form's button and waits until the screen finishes or tells something; answers the toast. */
	private static String submit(Activity a) {
		// Only toasts counted after this point belong to this submit. The latest toast's text
		// alone can't tell a new toast from one shown earlier in the test.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.submit).performClick();
		idleUntil(() -> a.isFinishing() || ShadowToast.shownToastCount() > toasts);
		// null means the screen finished without showing a toast.
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	private void assertSignedInAndBackInTheApp(Activity a, String email) {
		assertTrue(session.isLoggedIn());
		assertEquals(email, session.getUserDetails().get("email"));
		assertNotNull(session.getUserDetails().get("access_token"));
		// The screen must relaunch MainActivity with CLEAR_TOP and NEW_TASK, so the form doesn't
		// stay on the back stack.
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
	}

	@Test
	public void signUpThenSignOutAndSignInAgain() {
		String email = "u" + System.nanoTime() + "@example.com";
		SignupActivity up = Robolectric.setupActivity(SignupActivity.class);
		type(up, "first_name", "Lia");
		// Validation runs at once on the click with no server call, so no waiting is needed:
		// last_name is still empty and gets the error.
		up.findViewById(R.id.submit).performClick();
		assertNotNull("empty field told", field(up, R.id.last_name).getError());
		assertFalse(up.isFinishing());

		type(up, "last_name", "Reyes", "email", email, "password", "secret1");
		assertEquals(null, submit(up));
		assertSignedInAndBackInTheApp(up, email);

		// The email is now taken. The server's refusal lands as an error on the email field, and
		// the screen stays open.
		SignupActivity taken = Robolectric.setupActivity(SignupActivity.class);
		type(taken, "first_name", "X", "last_name", "Y", "email", email, "password", "p");
		taken.findViewById(R.id.submit).performClick();
		idleUntil(() -> field(taken, R.id.email).getError() != null);
		assertFalse(taken.isFinishing());

		// clear() drops the token and every user field, so the sign-ins below start from an empty
		// session.
		session.logoutUser();
		SigninActivity in = Robolectric.setupActivity(SigninActivity.class);
		type(in, "email", email, "password", "wrong");
		// A wrong password shows account_signin_refused and stores nothing.
		assertEquals(in.getString(R.string.account_signin_refused), submit(in));
		assertFalse(session.isLoggedIn());
		assertFalse(in.isFinishing());

		type(in, "password", "secret1");
		submit(in);
		assertSignedInAndBackInTheApp(in, email);
	}

	/**
	 * The viewType extra picks the form: as used below, 1 edits names, 2 the email and 3 the
	 * password.
	 */
	private static Activity profile(int viewType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("viewType", viewType);
		return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
	}

	@Test
	public void profileFormsUpdateTheAccount() throws Exception {
		long n = System.nanoTime();
		String email = "p" + n + "@example.com", newEmail = "q" + n + "@example.com";
		// The account is made directly on the server. signIn then stores the session the way the
		// sign-in screen does, so the forms are prefilled from it.
		TestSupport.call(TestSupport.FEED + "users/signup.json", "first_name=Ana&last_name=Cruz&email=" + email + "&password=old1");
		TestSupport.signIn(email, "old1");
		String updated = RuntimeEnvironment.getApplication().getString(R.string.account_updated);

		Activity basic = profile(1);
		assertEquals("Ana", field(basic, R.id.first_name).getText().toString());
		type(basic, "first_name", "Cara", "last_name", "Lim");
		assertEquals(updated, submit(basic));
		assertEquals("Cara", session.getUserDetails().get("first_name"));
		assertEquals("Lim", session.getUserDetails().get("last_name"));

		Activity mail = profile(2);
		assertEquals(email, field(mail, R.id.email).getText().toString());
		type(mail, "email", newEmail);
		assertEquals(updated, submit(mail));
		assertEquals(newEmail, session.getUserDetails().get("email"));

		Activity pass = profile(3);
		type(pass, "current_password", "old1", "new_password", "new1", "repeat_password", "new2");
		// The mismatch is caught before any server call: exactly one toast appears right after the
		// click, with no looper run.
		int toasts = ShadowToast.shownToastCount();
		pass.findViewById(R.id.submit).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(pass.getString(R.string.account_password_mismatch), ShadowToast.getTextOfLatestToast());
		type(pass, "repeat_password", "new1");
		assertEquals(updated, submit(pass));

		// Signing in with the new email and password proves the server kept all three changes, not
		// just the local session.
		JSONObject answer = TestSupport.call(TestSupport.FEED + "users/signin.json", "email=" + newEmail + "&password=new1");
		assertEquals(200, answer.getInt("status"));
		JSONObject user = new JSONObject(answer.getString("body")).getJSONObject("user");
		assertEquals("Cara Lim", user.getString("first_name") + " " + user.getString("last_name"));
	}
}
