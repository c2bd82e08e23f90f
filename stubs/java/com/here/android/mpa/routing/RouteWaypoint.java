// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a point a route passes. Without road
// data the navigable position is the original one and no road is matched.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {
    public enum Type { STOP_WAYPOINT, VIA_WAYPOINT }

    /** The road a waypoint was matched to. */
    public static class RoadInfo {
        private final GeoCoordinate matchedCoordinate;

        public RoadInfo(GeoCoordinate matchedCoordinate) {
            this.matchedCoordinate = matchedCoordinate;
        }

        public GeoCoordinate getMatchedCoordinate() {
            return matchedCoordinate;
        }
    }

    private final GeoCoordinate originalPosition;
    private Type waypointType;

    public RouteWaypoint(GeoCoordinate position) {
        this(position, Type.STOP_WAYPOINT);
    }

    public RouteWaypoint(GeoCoordinate position, Type type) {
        this.originalPosition = position;
        this.waypointType = type;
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

    public Type getWaypointType() {
        return waypointType;
    }

    public void setWaypointType(Type type) {
        waypointType = type;
    }

    @Override
    public String toString() {
        return "RouteWaypoint(" + originalPosition + ", " + waypointType + ")";
    }
}
