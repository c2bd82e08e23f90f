// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a stretch of a route on one road. In
// the stand-in each straight leg between waypoints is one element.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;

import java.util.List;

public class RouteElement {
    private final RoadElement roadElement;

    RouteElement(RoadElement roadElement) {
        this.roadElement = roadElement;
    }

    public RoadElement getRoadElement() {
        return roadElement;
    }

    public List<GeoCoordinate> getGeometry() {
        return roadElement.getGeometry();
    }
}
