/*
 * Carries one route drawing request onto the UI thread. drawRoute posts it with the points, a
 * polyline (null for a single point) and whether to force a layout; run queues a ViewLoadedTask so
 * the camera step waits until the map exists.
 */
package com.evtevan.navigation.ian.presenter;

import com.here.android.mpa.common.GeoPolyline;

import java.util.List;

class RouteDrawTask implements Runnable {
    final NavigationMapController controller;
    final List points;
    final GeoPolyline polyline;
    final Boolean requestLayout;

    RouteDrawTask(NavigationMapController controller, List points, GeoPolyline polyline, Boolean requestLayout) {
        this.controller = controller;
        this.points = points;
        this.polyline = polyline;
        this.requestLayout = requestLayout;
    }

    @Override
    public void run() {
        controller.whenViewLoaded(new ViewLoadedTask(this));
    }
}
