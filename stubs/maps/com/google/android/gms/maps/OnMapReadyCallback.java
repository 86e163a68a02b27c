package com.google.android.gms.maps;

/** Stand-in for the Google Maps SDK (a renderer that can't be had here), not the real SDK. */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
