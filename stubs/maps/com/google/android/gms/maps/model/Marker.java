package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for the Google Maps SDK (a renderer that can't be had here), not the real SDK: a marker
 * made by GoogleMap.addMarker, which shows its info window.
 */
public final class Marker {
	private final MarkerOptions options;
	private final Consumer<Marker> infoWindow;

	public Marker(MarkerOptions options, Consumer<Marker> infoWindow) {
		this.options = options;
		this.infoWindow = infoWindow;
	}

	public String getTitle() { return options.getTitle(); }
	public String getSnippet() { return options.getSnippet(); }
	public LatLng getPosition() { return options.getPosition(); }

	public void showInfoWindow() {
		infoWindow.accept(this);
	}
}
