package com.rentavio.tudlo.data.model;

/**
 * A drawer entry: "home" and "nearby" avatars stand for the built-in feeds, any other avatar is an
 * image URI of a subscribed account.
 */
public class SubscriptionItem {
	public String _avatar, _name, _screenName;

	public SubscriptionItem(String avatar, String name, String screenName) {
		_avatar = avatar;
		_name = name;
		_screenName = screenName;
	}
}
