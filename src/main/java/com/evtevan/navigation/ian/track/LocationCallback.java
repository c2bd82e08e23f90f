package com.evtevan.navigation.ian.track;

import android.location.Location;

/**
 * Receives the location asked for with LocationProvider.requestLocation.
 */
public interface LocationCallback {
    void onLocation(Location location);
}
