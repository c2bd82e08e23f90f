// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a calculated route shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {
    private Route route;
    private int color = 0xFF0000FF;
    private int traveledColor = 0xFF808080;

    public MapRoute() {
    }

    public MapRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public MapRoute setRoute(Route route) {
        this.route = route;
        return this;
    }

    public int getColor() {
        return color;
    }

    public MapRoute setColor(int color) {
        this.color = color;
        return this;
    }

    public int getTraveledColor() {
        return traveledColor;
    }

    public MapRoute setTraveledColor(int color) {
        this.traveledColor = color;
        return this;
    }
}
