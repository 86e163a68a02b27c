package com.rentavio.tudlo.data.model;

/**
 * One event of a feed, as EventFragment parses it and EventArrayAdapter shows it.
 */
public class EventItem {
	public String id, userID, name, userPic, created, text, reportPic, placeName, status, lat, lng, likes;
	public int hasLiked;
	/** Set once the report picture has loaded, with the height it was laid out at. */
	public boolean hasLoadedImage = false;
	public int layoutHeight;

	public EventItem(String id, String userID, String name, String userPic, String created, String text,
			String reportPic, String placeName, String status, String lat, String lng, String likes, int hasLiked) {
		this.id = id;
		this.userID = userID;
		this.name = name;
		this.userPic = userPic;
		this.created = created;
		this.text = text;
		this.reportPic = reportPic;
		this.placeName = placeName;
		this.status = status;
		this.lat = lat;
		this.lng = lng;
		this.likes = likes;
		this.hasLiked = hasLiked;
	}
}
