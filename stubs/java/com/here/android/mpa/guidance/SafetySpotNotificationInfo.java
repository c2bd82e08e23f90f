// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one safety spot (speed camera) ahead.
// The stand-in has no safety spot data, so guidance reports none.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoCoordinate;

public class SafetySpotNotificationInfo {
    public static class SafetySpot {
        private final GeoCoordinate coordinate;

        public SafetySpot(GeoCoordinate coordinate) {
            this.coordinate = coordinate;
        }

        public GeoCoordinate getCoordinate() {
            return coordinate;
        }
    }

    private final SafetySpot safetySpot;
    private final long distance;

    public SafetySpotNotificationInfo(SafetySpot safetySpot, long distance) {
        this.safetySpot = safetySpot;
        this.distance = distance;
    }

    public SafetySpot getSafetySpot() {
        return safetySpot;
    }

    /** Metres ahead. */
    public long getDistance() {
        return distance;
    }
}
