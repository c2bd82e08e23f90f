// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a point a route passes. Without road
// data the navigable position is the original one and no road is matched.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {
    public enum Type { STOP_WAYPOINT }

    /** The road a waypoint was matched to. */
    public abstract static class RoadInfo {
        public abstract GeoCoordinate getMatchedCoordinate();
    }

    private final GeoCoordinate originalPosition;

    public RouteWaypoint(GeoCoordinate position) {
        this.originalPosition = position;
    }

    public GeoCoordinate getOriginalPosition() {
        return originalPosition;
    }

    public GeoCoordinate getNavigablePosition() {
        return originalPosition;
    }

    /** Null: the stand-in has no road network to match the waypoint to. */
    public RoadInfo getRoadInfo() {
        return null;
    }

    /** Every waypoint the app makes is a stop. */
    public Type getWaypointType() {
        return Type.STOP_WAYPOINT;
    }
}
