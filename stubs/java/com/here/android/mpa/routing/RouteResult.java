// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): one calculated route.
package com.here.android.mpa.routing;

public class RouteResult {
    private final Route route;

    RouteResult(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public String toString() {
        return "RouteResult(" + route + ")";
    }
}
