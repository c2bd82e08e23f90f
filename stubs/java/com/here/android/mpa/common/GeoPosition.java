// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a position fix with heading and speed.
package com.here.android.mpa.common;

import android.location.Location;

public class GeoPosition {
    /** Value of heading and speed when the fix has none. */
    public static final double UNKNOWN = 1073741824.0;

    private final GeoCoordinate coordinate;
    private final double heading;
    private final double speed;

    public GeoPosition(GeoCoordinate coordinate) {
        this(coordinate, UNKNOWN, UNKNOWN);
    }

    public GeoPosition(GeoCoordinate coordinate, double heading, double speed) {
        this.coordinate = coordinate;
        this.heading = heading;
        this.speed = speed;
    }

    public GeoPosition(Location location) {
        this(new GeoCoordinate(location.getLatitude(), location.getLongitude()),
                location.hasBearing() ? location.getBearing() : UNKNOWN,
                location.hasSpeed() ? location.getSpeed() : UNKNOWN);
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    /** Degrees clockwise from north, or UNKNOWN. */
    public double getHeading() {
        return heading;
    }

    /** Metres per second, or UNKNOWN. */
    public double getSpeed() {
        return speed;
    }

    public boolean isValid() {
        return coordinate != null && coordinate.isValid();
    }
}
