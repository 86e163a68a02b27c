/*
 * Drives the settings and about screens under Robolectric. A click on the first settings row must
 * flip the siren preference each time. The about screen must show its version and open a view
 * intent for privacy, and its feedback button must lead to FeedbackActivity. That screen refuses
 * empty text with a toast and otherwise opens a chooser around a send intent that carries the
 * text.
 */
package com.rentavio.tudlo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.TudloTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(TudloTestRunner.class)
public class SettingsFeedbackTest {

	@Test
	public void settingsCheckboxTogglesTheSirenPreference() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		String key = settings.getString(R.string.pref_siren_key);
		ListView list = settings.findViewById(android.R.id.list);
		// Runs posted main-looper work so the preference rows exist before getChildAt(0) is read.
		ShadowLooper.idleMainLooper();

		list.performItemClick(list.getChildAt(0), 0, 0);
		// The default passed is the opposite of the value expected, so the assert passes only if
		// the click really stored true under the key; the next check does the same for false.
		assertEquals(true, prefs.getBoolean(key, false));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(false, prefs.getBoolean(key, true));
	}

	@Test
	public void aboutShowsTheVersionAndItsFeedbackGoesToAChooser() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		about.findViewById(R.id.ivPrivacy).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
		about.findViewById(R.id.ivFeedback).performClick();
		// Robolectric only records started intents, so the intent the feedback icon produced is
		// replayed into a FeedbackActivity built here.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		feedback.findViewById(R.id.btnSend).performClick();
		// With the text still empty, send starts nothing (null) and only shows the feedback_empty
		// toast.
		assertNull(shadowOf(feedback).getNextStartedActivity());
		assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.txtFeedback)).setText("Great app");
		feedback.findViewById(R.id.btnSend).performClick();
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Great app", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
