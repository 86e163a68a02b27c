package com.rentavio.tudlo.service;

import android.content.Context;

/** Placeholder: its owner replaces it. */
public class ApiRequest {
	public ApiRequest(Context context) {}
	public boolean isLoggedIn() { return false; }
	public String getUserID() { return null; }
	public void supportRequest(int support, String id) {}
	public void hideEventRequest(String id, int position) {}
	public void reportEventRequest(String id) {}
	public void deleteEventRequest(String id, int position) {}
	public void updateEvent(String message, String id, int position) {}
	public void shareToTwitterRequest() {}
}
