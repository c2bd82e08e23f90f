// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a calculated route shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {
    private final Route route;

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    /** Nothing is drawn, so the colours are not kept. */
    public MapRoute setColor(int color) {
        return this;
    }

    public MapRoute setTraveledColor(int color) {
        return this;
    }
}
