package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/** Placeholder of the Maps SDK stand-in: its owner completes it. */
public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}
}
