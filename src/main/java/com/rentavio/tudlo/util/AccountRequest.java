package com.rentavio.tudlo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.application.Rentavio;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * What the sign-in, sign-up and profile screens share: a form posted to the feed server's users/
 * endpoints through Volley, the check for empty fields, and starting the session.
 */
public class AccountRequest {

	public static final String USERS_URL = "https://api.disaster-feed.example/disaster/1/users/";

	/** Gets the JSON answer, or the error status (0 when no answer came). */
	public interface Listener {
		void onAnswer(JSONObject answer) throws JSONException;
		void onError(int status);
	}

	public static void post(String endpoint, final Map<String, String> params, final Listener listener) {
		StringRequest request = new StringRequest(Request.Method.POST, USERS_URL + endpoint, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					listener.onAnswer(new JSONObject(response));
				} catch (JSONException e) {
					listener.onError(0);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onError(error.networkResponse != null ? error.networkResponse.statusCode : 0);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		Rentavio.getRequestQueue().add(request);
	}

	/**
	 * Posts a profile form with the session's access token; the answer's user updates the session.
	 * The error status refused gets its own message, any other failure the general one.
	 */
	public static void update(final Context context, String endpoint, Map<String, String> params, final int refused, final int refusedMessage) {
		final SessionManager session = new SessionManager(context);
		params.put("access_token", session.getUserDetails().get(SessionManager.KEY_ACCESS_TOKEN));
		post(endpoint, params, new Listener() {
			@Override
			public void onAnswer(JSONObject answer) throws JSONException {
				session.updateUser(answer.getJSONObject("user"));
				Toast.makeText(context, R.string.account_updated, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(int status) {
				Toast.makeText(context, status == refused ? refusedMessage : R.string.account_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Marks the first empty field; true when every field is filled. */
	public static boolean filled(EditText... fields) {
		for (EditText field : fields) {
			if (field.getText().toString().trim().isEmpty()) {
				field.setError(field.getContext().getString(R.string.account_required));
				field.requestFocus();
				return false;
			}
		}
		return true;
	}

	/** Stores the session from a sign-in or sign-up answer and takes the user back to the app. */
	public static void startSession(Activity activity, JSONObject answer) throws JSONException {
		new SessionManager(activity.getApplicationContext()).createLoginSession(answer.getString("access_token"), answer.getJSONObject("user"));
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
