package com.rentavio.tudlo.data.model;

/**
 * One tweet of a subscription's timeline; mediaUrl is empty when the tweet has no picture.
 */
public class TweetItem {
	public String text, screenName, name, created, icon, mediaUrl;

	public TweetItem(String text, String screenName, String name, String created, String icon, String mediaUrl) {
		this.text = text;
		this.screenName = screenName;
		this.name = name;
		this.created = created;
		this.icon = icon;
		this.mediaUrl = mediaUrl;
	}
}
