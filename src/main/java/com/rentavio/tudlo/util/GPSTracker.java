/*
 * Registers for location updates from each enabled provider, GPS first, on the main looper, and
 * seeds the position from a last known fix; onLocationChanged then replaces it with every update.
 * Callers read it through the getters and call stopUsingGPS to unregister.
 */
package com.rentavio.tudlo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * The device position from the GPS or network provider: the last known fix at once, then updates
 * until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
					// The first enabled provider with a last fix wins; when GPS has none, the
					// network provider's fix is used.
					if (location == null) {
						location = locationManager.getLastKnownLocation(provider);
					}
				}
			}
		} catch (SecurityException e) {
			// Without location permission the tracker ends with no position, so canGetLocation
			// stays false until an update arrives.
			Log.e("GPSTracker", "No location permission", e);
		}
	}

	/** True once a provider has given a position. */
	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// With no fix both coordinates read 0, so canGetLocation tells this apart from a real
		// position at 0,0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
