// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a piece of road. The stand-in has
// no road data, so it reports no road elements.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class RoadElement {
    private final List<GeoCoordinate> geometry;
    private final String roadName;
    private final String routeName;
    private final float speedLimit;

    public RoadElement(List<GeoCoordinate> geometry, String roadName, String routeName, float speedLimit) {
        this.geometry = new ArrayList<>(geometry);
        this.roadName = roadName;
        this.routeName = routeName;
        this.speedLimit = speedLimit;
    }

    public List<GeoCoordinate> getGeometry() {
        return new ArrayList<>(geometry);
    }

    public String getRoadName() {
        return roadName;
    }

    public String getRouteName() {
        return routeName;
    }

    /** Metres per second, 0 when unknown. */
    public float getSpeedLimit() {
        return speedLimit;
    }
}
