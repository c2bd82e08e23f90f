/*
 * Builds a one-line debug description of a Location's accuracy, altitude, position, provider,
 * speed and fix time, logs it at debug level under the tag LOCATION and returns the same text.
 */
package com.evtevan.navigation.util;

import android.location.Location;
import android.os.Build;
import android.util.Log;

public abstract class LocationFormatter {
	public static String describe(Location location) {
		final StringBuilder description = new StringBuilder();
		description.append("Location [");
		description.append("getAccuracy: ").append(location.getAccuracy()).append("; ");
		description.append("getAltitude: ").append(location.getAltitude()).append("; ");
		// getElapsedRealtimeNanos exists only from API 17 (Jelly Bean MR1), so older devices leave
		// that field out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			description.append("getElapsedRealtimeNanos: ").append(location.getElapsedRealtimeNanos()).append("; ");
		}
		description.append("getLatitude: ").append(location.getLatitude()).append("; ");
		description.append("getLongitude: ").append(location.getLongitude()).append("; ");
		description.append("getProvider: ").append(location.getProvider()).append("; ");
		description.append("getSpeed: ").append(location.getSpeed()).append("; ");
		description.append("getTime: ").append(location.getTime()).append("; ");

		Log.d("LOCATION", description.toString());

		return description.toString();
	}
}
