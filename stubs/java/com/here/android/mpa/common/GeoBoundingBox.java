// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a latitude/longitude box.
package com.here.android.mpa.common;

import java.util.List;

public class GeoBoundingBox {
    private GeoCoordinate topLeft;
    private GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    /** The smallest box holding all coordinates, or null for an empty list. */
    public static GeoBoundingBox getBoundingBoxContainingGeoCoordinates(List<GeoCoordinate> coordinates) {
        if (coordinates == null || coordinates.isEmpty()) {
            return null;
        }
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate c : coordinates) {
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            west = Math.min(west, c.getLongitude());
            east = Math.max(east, c.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    public GeoCoordinate getCenter() {
        return new GeoCoordinate((topLeft.getLatitude() + bottomRight.getLatitude()) / 2,
                (topLeft.getLongitude() + bottomRight.getLongitude()) / 2);
    }

    public boolean contains(GeoCoordinate c) {
        return c.getLatitude() <= topLeft.getLatitude() && c.getLatitude() >= bottomRight.getLatitude()
                && c.getLongitude() >= topLeft.getLongitude() && c.getLongitude() <= bottomRight.getLongitude();
    }

    /** Grows the box by the given height and width in metres, half on each side. */
    public void expand(float height, float width) {
        double dLat = Math.toDegrees(height / 2.0 / GeoMath.EARTH_RADIUS);
        double cos = Math.max(0.01, Math.cos(Math.toRadians(getCenter().getLatitude())));
        double dLon = Math.toDegrees(width / 2.0 / (GeoMath.EARTH_RADIUS * cos));
        topLeft = new GeoCoordinate(Math.min(90, topLeft.getLatitude() + dLat), Math.max(-180, topLeft.getLongitude() - dLon));
        bottomRight = new GeoCoordinate(Math.max(-90, bottomRight.getLatitude() - dLat), Math.min(180, bottomRight.getLongitude() + dLon));
    }

    @Override
    public String toString() {
        return "GeoBoundingBox(" + topLeft + ", " + bottomRight + ")";
    }
}
