package com.rentavio.tudlo.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The signed-in user's session, kept in private preferences: the access token and the user's
 * fields as the feed server gives them.
 */
public class SessionManager {

	private static final String PREF_NAME = "TudloSession";
	private static final String IS_LOGIN = "IsLoggedIn";

	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String KEY_ID = "id";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PICTURE = "profile_image_url";

	private static final String[] USER_KEYS = { KEY_ID, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_EMAIL, KEY_PICTURE };

	private final SharedPreferences pref;

	public SessionManager(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** Stores a new session from a sign-in or sign-up answer. */
	public void createLoginSession(String accessToken, JSONObject user) {
		pref.edit().putBoolean(IS_LOGIN, true).putString(KEY_ACCESS_TOKEN, accessToken).commit();
		updateUser(user);
	}

	/** Stores the user's fields that the object holds, keeping the others. */
	public void updateUser(JSONObject user) {
		SharedPreferences.Editor editor = pref.edit();
		for (String key : USER_KEYS) {
			if (user.has(key)) {
				editor.putString(key, user.optString(key));
			}
		}
		editor.commit();
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	/** The access token and the user's fields; values are null when signed out. */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		user.put(KEY_ACCESS_TOKEN, pref.getString(KEY_ACCESS_TOKEN, null));
		for (String key : USER_KEYS) {
			user.put(key, pref.getString(key, null));
		}
		return user;
	}

	public void logoutUser() {
		pref.edit().clear().commit();
	}
}
