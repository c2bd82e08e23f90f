/*
 * Chooses the route start as the route point nearest a given location, and works the index out
 * lazily. The constructor hands -1 to the superclass as a "not yet computed" marker. The first
 * getIndex call replaces it by scanning every point with a flat distance on raw latitude and
 * longitude degrees, and later calls return the cached value. The location and point list are
 * excluded from Jackson serialization, so only the index is written.
 */
package com.evtevan.navigation.ian.controllers.navigation.routewaypoints;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.evtevan.navigation.ian.gpx.RoutePoint;

import java.util.List;

/**
 * Navigation configuration object that represents that routing should start at the route point
 * closest to a given location.
 */
public class NavigationStartClosest extends NavigationStartLocation {
    private static final String TAG = "NavigationStartClosest";

    @JsonIgnore
    Location location;

    @JsonIgnore
    List<RoutePoint> coordinates;

    public NavigationStartClosest(List<RoutePoint> coordinates, Location location) {
        super(-1);
        this.coordinates = coordinates;
        this.location = location;
    }

    /**
     * Arguments come in same-axis pairs (x1 with x2, y1 with y2), which is why the RoutePoint
     * overload passes the two latitudes first and then the two longitudes.
     */
    private static double dist(double x1, double x2, double y1, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    private static double dist(RoutePoint a, Location b) {
        return dist(a.getLat(), b.getLatitude(), a.getLon(), b.getLongitude());
    }

    /**
     * Strict less-than keeps the earliest of equally near points; an empty list skips the loop and
     * yields 0.
     */
    private int calculateClosestIndex() {
        double closestDist = Double.MAX_VALUE;
        int idx = 0;
        for (int i = 0; i < coordinates.size(); i++) {
            double d = dist(coordinates.get(i), location);
            if (d < closestDist) {
                closestDist = d;
                idx = i;
            }
        }
        Log.i(TAG, "Chose index " + idx);
        return idx;
    }

    @Override
    public int getIndex() {
        // Only the -1 marker triggers the scan, so the list and location must be set by the first
        // call.
        if (index == -1) {
            index = calculateClosestIndex();
        }
        return index;
    }

    @Override
    public String toString() {
        return "NavigationStartClosest{" +
                "location=" + location +
                '}';
    }
}
