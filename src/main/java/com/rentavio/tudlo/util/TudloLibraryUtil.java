package com.rentavio.tudlo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Page titles and the app's two typefaces. The typefaces are read from assets once and kept.
 */
public class TudloLibraryUtil {

	private static Typeface regular, bold;

	/**
	 * Shows the title in the action bar with an up arrow; every caller handles android.R.id.home.
	 * An activity without a support action bar (a plain android.app.Activity) gets the window title.
	 * The type ("activity", "fragment" or "") names the kind of page the title is for.
	 */
	public static void setPageTitle(Activity activity, String title, String type) {
		ActionBar actionBar = null;
		if (activity instanceof AppCompatActivity) {
			actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		}
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			activity.setTitle(title);
		}
	}

	public static Typeface regularOpenSans(Context context) {
		if (regular == null) {
			regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		}
		return regular;
	}

	public static Typeface boldOpenSans(Context context) {
		if (bold == null) {
			bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
		}
		return bold;
	}
}
