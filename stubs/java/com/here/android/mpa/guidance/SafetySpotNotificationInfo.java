// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one safety spot (speed camera) ahead.
// The stand-in has no safety spot data, so guidance reports none.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoCoordinate;

public abstract class SafetySpotNotificationInfo {
    public abstract static class SafetySpot {
        public abstract GeoCoordinate getCoordinate();
    }

    public abstract SafetySpot getSafetySpot();

    /** Metres ahead. */
    public abstract long getDistance();
}
