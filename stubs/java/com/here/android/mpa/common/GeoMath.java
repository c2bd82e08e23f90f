// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): great-circle helpers shared by the
// stand-in's map, router and guidance (not part of the app's calls); distance and bearing are
// android.location.Location's.
package com.here.android.mpa.common;

import android.location.Location;

import java.util.List;

public final class GeoMath {
    public static final double EARTH_RADIUS = 6371000.0;

    private GeoMath() {
    }

    public static double distance(GeoCoordinate a, GeoCoordinate b) {
        return distanceAndBearing(a, b)[0];
    }

    /** Initial bearing from a to b in degrees, 0 = north, clockwise, in [0, 360). */
    public static double bearing(GeoCoordinate a, GeoCoordinate b) {
        return (distanceAndBearing(a, b)[1] + 360) % 360;
    }

    /** Location.distanceBetween: the metres from a to b and the initial bearing (-180..180]. */
    private static float[] distanceAndBearing(GeoCoordinate a, GeoCoordinate b) {
        float[] results = new float[2];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), results);
        return results;
    }

    /** The point at fraction f (0..1) of the great circle from a to b. */
    public static GeoCoordinate interpolate(GeoCoordinate a, GeoCoordinate b, double f) {
        double d = distance(a, b) / EARTH_RADIUS;
        if (d < 1e-12) {
            return new GeoCoordinate(a.getLatitude(), a.getLongitude());
        }
        double lat1 = Math.toRadians(a.getLatitude()), lon1 = Math.toRadians(a.getLongitude());
        double lat2 = Math.toRadians(b.getLatitude()), lon2 = Math.toRadians(b.getLongitude());
        double s1 = Math.sin((1 - f) * d) / Math.sin(d);
        double s2 = Math.sin(f * d) / Math.sin(d);
        double x = s1 * Math.cos(lat1) * Math.cos(lon1) + s2 * Math.cos(lat2) * Math.cos(lon2);
        double y = s1 * Math.cos(lat1) * Math.sin(lon1) + s2 * Math.cos(lat2) * Math.sin(lon2);
        double z = s1 * Math.sin(lat1) + s2 * Math.sin(lat2);
        return new GeoCoordinate(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
    }

    /**
     * Nearest point to p on segment a-b as a fraction 0..1 of the segment, found in a local flat
     * projection around a (good enough for the short legs the stand-in handles).
     */
    public static double projectOnSegment(GeoCoordinate a, GeoCoordinate b, GeoCoordinate p) {
        double cos = Math.cos(Math.toRadians(a.getLatitude()));
        double bx = (b.getLongitude() - a.getLongitude()) * cos, by = b.getLatitude() - a.getLatitude();
        double px = (p.getLongitude() - a.getLongitude()) * cos, py = p.getLatitude() - a.getLatitude();
        double len = bx * bx + by * by;
        if (len == 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (px * bx + py * by) / len));
    }

    /** Sum of great-circle distances along the points. */
    public static double length(List<GeoCoordinate> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            total += distance(points.get(i - 1), points.get(i));
        }
        return total;
    }
}
