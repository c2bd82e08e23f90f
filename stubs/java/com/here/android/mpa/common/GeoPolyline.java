// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a line through coordinates.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {
    private final List<GeoCoordinate> points = new ArrayList<>();

    public GeoPolyline(List<GeoCoordinate> points) {
        this.points.addAll(points);
    }

    public void add(GeoCoordinate point) {
        points.add(point);
    }

    public GeoBoundingBox getBoundingBox() {
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(points);
    }

    /** Length in metres. */
    public double length() {
        return GeoMath.length(points);
    }

    /** The point on the line nearest to the coordinate. */
    public GeoCoordinate getNearest(GeoCoordinate c) {
        if (points.isEmpty()) {
            return null;
        }
        GeoCoordinate best = points.get(0);
        double bestDistance = best.distanceTo(c);
        for (int i = 1; i < points.size(); i++) {
            GeoCoordinate a = points.get(i - 1), b = points.get(i);
            GeoCoordinate p = GeoMath.interpolate(a, b, GeoMath.projectOnSegment(a, b, c));
            double d = p.distanceTo(c);
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Index of the vertex nearest to the coordinate, or -1 for an empty line. */
    public int getNearestIndex(GeoCoordinate c) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).distanceTo(c);
            if (d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }
}
