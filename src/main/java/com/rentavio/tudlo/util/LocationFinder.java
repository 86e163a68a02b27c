package com.rentavio.tudlo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a position into an address with the platform Geocoder.
 */
public class LocationFinder {

	private final Geocoder geocoder;

	public LocationFinder(Context context) {
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	/** The first address the Geocoder knows at the position, or null when it knows none. */
	public Address getAddress(double latitude, double longitude) throws IOException {
		List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
		return (addresses == null || addresses.isEmpty()) ? null : addresses.get(0);
	}
}
