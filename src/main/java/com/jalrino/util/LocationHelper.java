package com.jalrino.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's position.
 */
public final class LocationHelper {

	private LocationHelper() {
	}

	/**
	 * The newest position any provider knows, or null when there is none or the app may not read
	 * it.
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return best;
	}
}
