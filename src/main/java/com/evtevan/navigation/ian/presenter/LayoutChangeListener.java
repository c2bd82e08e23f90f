/*
 * Moves the map camera once to frame the points of a freshly drawn route, the first time the map
 * fragment's view is laid out. ViewLoadedTask registers it, and it reaches the controller, map and
 * points through the chain ViewLoadedTask to RouteDrawTask. It removes itself after one run, so
 * later layout passes leave the camera where the user put it.
 */
package com.evtevan.navigation.ian.presenter;

import android.util.Log;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final ViewLoadedTask viewLoadedTask;

    LayoutChangeListener(ViewLoadedTask viewLoadedTask) {
        this.viewLoadedTask = viewLoadedTask;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.d("HEREMapComponent", "onLayoutChange() called with: v = [" + v + "], left = [" + left + "], top = [" + top + "], right = [" + right + "], bottom = [" + bottom + "], oldLeft = [" + oldLeft + "], oldTop = [" + oldTop + "], oldRight = [" + oldRight + "], oldBottom = [" + oldBottom + "]");
        // With two or more points the camera fits the polyline's bounding box; with exactly one
        // there is no polyline, so the camera centres on that point at zoom 14. With zero points
        // it does nothing, though drawRoute never draws an empty list.
        if (viewLoadedTask.task.points.size() > 1) {
            viewLoadedTask.task.controller.map.zoomTo(viewLoadedTask.task.polyline.getBoundingBox(), Map.Animation.LINEAR, -1.0F);
        } else if (viewLoadedTask.task.points.size() == 1) {
            viewLoadedTask.task.controller.map.setCenter(new GeoCoordinate(((GeoCoordinate) viewLoadedTask.task.points.get(0)).getLatitude(), ((GeoCoordinate) viewLoadedTask.task.points.get(0)).getLongitude()), Map.Animation.LINEAR);
            viewLoadedTask.task.controller.map.setZoomLevel(14.0, Map.Animation.LINEAR);
        }
        // Unregistering here makes the listener one-shot: each drawn route adjusts the camera on
        // the first layout change only.
        viewLoadedTask.task.controller.mapFragment.getView().removeOnLayoutChangeListener(this);
    }
}
