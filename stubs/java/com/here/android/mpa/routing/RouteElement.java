// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a stretch of a route on one road. In
// the stand-in each straight leg between waypoints is one element.
package com.here.android.mpa.routing;

public class RouteElement {
    RouteElement() {
    }
}
