package com.rentavio.tudlo.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rentavio.tudlo.R;
import com.rentavio.tudlo.ui.activity.MainActivity;
import com.rentavio.tudlo.ui.application.Rentavio;
import com.rentavio.tudlo.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's actions on an event (support, hide, report, delete, edit), sent to the feed
 * server with the session's access token. Each tells its outcome with a toast.
 */
public class ApiRequest {
	private static final String FEEDS = "https://api.disaster-feed.example/disaster/1/feeds/";
	private Context mContext;
	private SessionManager session;

	public ApiRequest(Context context) {
		mContext = context;
		session = new SessionManager(context);
	}

	public boolean isLoggedIn() {
		return session.isLoggedIn();
	}

	/** The signed-in user's id, or null when signed out. */
	public String getUserID() {
		return session.isLoggedIn() ? session.getUserDetails().get(SessionManager.KEY_ID) : null;
	}

	/** support is 1 to support the event, 0 to withdraw the support. */
	public void supportRequest(int support, String id) {
		Map<String, String> params = params(id);
		params.put("support", "" + support);
		post("support.json", params, support == 1 ? R.string.event_supported : R.string.event_support_withdrawn,
				R.string.event_support_failed, null);
	}

	/** Hides the event from this user's feeds and takes it out of the list at the position. */
	public void hideEventRequest(String id, final int position) {
		post("hide.json", params(id), R.string.event_hidden, R.string.event_hide_failed, new Runnable() {
			public void run() {
				removeEvent(position);
			}
		});
	}

	public void reportEventRequest(String id) {
		post("report.json", params(id), R.string.event_reported, R.string.event_report_failed, null);
	}

	/** Deletes the user's own event and takes it out of the list at the position. */
	public void deleteEventRequest(String id, final int position) {
		post("delete.json", params(id), R.string.event_deleted, R.string.event_delete_failed, new Runnable() {
			public void run() {
				removeEvent(position);
			}
		});
	}

	/** Saves the new message, then ends the edit screen with the position and message as its result. */
	public void updateEvent(final String message, String id, final int position) {
		Map<String, String> params = params(id);
		params.put("message", message);
		post("update.json", params, R.string.event_updated, R.string.event_update_failed, new Runnable() {
			public void run() {
				Activity activity = (Activity) mContext;
				activity.setResult(Activity.RESULT_OK, new Intent().putExtra("pos", position).putExtra("message", message));
				activity.finish();
			}
		});
	}

	public void shareToTwitterRequest() {
		Toast.makeText(mContext, "Share post was disabled", Toast.LENGTH_SHORT).show();
	}

	private void removeEvent(int position) {
		if (mContext instanceof MainActivity) {
			((MainActivity) mContext).removeEvent(position);
		}
	}

	private Map<String, String> params(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", session.getUserDetails().get(SessionManager.KEY_ACCESS_TOKEN));
		params.put("id", id);
		return params;
	}

	/** POSTs the form to the feeds path; on success toasts done and runs then, on failure toasts failed. */
	private void post(String path, final Map<String, String> params, final int done, final int failed, final Runnable then) {
		Rentavio.getRequestQueue().add(new StringRequest(Request.Method.POST, FEEDS + path, new Response.Listener<String>() {
			public void onResponse(String response) {
				Toast.makeText(mContext, done, Toast.LENGTH_SHORT).show();
				if (then != null) then.run();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, failed, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}
}
