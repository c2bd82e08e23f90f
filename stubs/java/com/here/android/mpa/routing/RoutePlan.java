// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the waypoints and options to route.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps waypoints in the order added, with options defaulting to car, fastest.
 */
public class RoutePlan {
    private final List<RouteWaypoint> waypoints = new ArrayList<>();
    private RouteOptions routeOptions = new RouteOptions();

    public RoutePlan addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
        return this;
    }

    public RouteWaypoint getWaypoint(int index) {
        return waypoints.get(index);
    }

    public RoutePlan setRouteOptions(RouteOptions options) {
        routeOptions = options;
        return this;
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }

    List<RouteWaypoint> getWaypoints() {
        return new ArrayList<>(waypoints);
    }
}
