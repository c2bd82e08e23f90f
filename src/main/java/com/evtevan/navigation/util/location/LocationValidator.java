package com.evtevan.navigation.util.location;

import android.location.Location;

/**
 * A location is valid when it exists and its coordinates lie on the globe; 0,0 is what a provider
 * reports without a fix.
 */
public final class LocationValidator {

    private LocationValidator() {
    }

    public static boolean isValid(Location location) {
        if (location == null) {
            return false;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            return false;
        }
        return lat != 0 || lng != 0;
    }
}
