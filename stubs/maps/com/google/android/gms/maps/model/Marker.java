package com.google.android.gms.maps.model;

/** Placeholder of the Maps SDK stand-in: its owner completes it. */
public class Marker {
	public String getTitle() { return null; }
	public String getSnippet() { return null; }
}
