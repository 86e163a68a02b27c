package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.function.Consumer;

/**
 * Stand-in for the Google Maps SDK (a renderer that can't be had here), not the real SDK: keeps the
 * markers' info window adapter and the camera, and shows a marker's info window inside its MapView.
 */
public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private final MapView mapView;
	private InfoWindowAdapter adapter;
	private CameraUpdate camera;

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(options, new Consumer<Marker>() {
			public void accept(Marker marker) {
				showInfoWindow(marker);
			}
		});
	}

	/** The adapter's window, else its contents, else the title alone, replaces any window shown. */
	private void showInfoWindow(Marker marker) {
		View window = adapter == null ? null : adapter.getInfoWindow(marker);
		if (window == null && adapter != null) window = adapter.getInfoContents(marker);
		if (window == null) {
			window = new TextView(mapView.getContext());
			((TextView) window).setText(marker.getTitle());
		}
		if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
		mapView.removeAllViews();
		mapView.addView(window);
	}
}
