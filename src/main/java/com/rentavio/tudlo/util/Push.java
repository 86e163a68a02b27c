package com.rentavio.tudlo.util;

import android.content.Context;

import com.parse.ParsePush;

import org.json.JSONObject;

import java.util.List;

/**
 * Push notifications over Parse: announcements to channels and this install's channel
 * subscriptions. Everything is sent in the background.
 */
public class Push {

	/** Sends the data to the channels; the push expires after the given number of days. */
	public static void sendPush(List<String> channels, int expirationDays, JSONObject data) {
		ParsePush push = new ParsePush();
		push.setChannels(channels);
		push.setExpirationTimeInterval(expirationDays * 24L * 60 * 60);
		push.setData(data);
		push.sendInBackground();
	}

	public static void subscribe(Context context, String channel) {
		ParsePush.subscribeInBackground(channel);
	}

	public static void unsubscribe(Context context, String channel) {
		ParsePush.unsubscribeInBackground(channel);
	}
}
