/*
 * Hosts the preference screen as a framework PreferenceFragment filling the activity's content
 * area; the fragment reads its items from the preferences resource, and the Up button just closes
 * the activity.
 */
package com.rentavio.tudlo.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.rentavio.tudlo.R;
import com.rentavio.tudlo.util.TudloLibraryUtil;

/**
 * The preference screen (res/xml/preferences.xml): whether the siren starts when the siren tool opens.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TudloLibraryUtil.setPageTitle(this, getString(R.string.settings), "activity");
		// The fragment is added only on a first creation; after a recreation the fragment manager
		// restores the existing one, and adding again would stack a second copy over it.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Shows the preferences, stored in the default shared preferences. */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
