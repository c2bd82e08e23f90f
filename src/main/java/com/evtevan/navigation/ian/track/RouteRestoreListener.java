/*
 * Last step of a route restore. It shows the decoded navigation route, requests its traffic and
 * tells the activity that routing is done; if decoding fails, it falls back to a fresh route
 * request.
 */
package com.evtevan.navigation.ian.track;

import com.here.android.mpa.routing.Route;

class RouteRestoreListener implements Route.DeserializationCallback {
    final RouteDeserializationListener deserializationListener;

    RouteRestoreListener(RouteDeserializationListener deserializationListener) {
        this.deserializationListener = deserializationListener;
    }

    @Override
    public void onDeserializationComplete(Route.DeserializationResult result) {
        if (result.error == Route.SerializerError.NONE) {
            // Clears the flag that restoreNavigation set, now that the navigation route is back.
            deserializationListener.routeManager.restored = false;
            if (deserializationListener.routeManager.getActivity() != null) {
                deserializationListener.routeManager.showRoute(result.route, true);
                deserializationListener.routeManager.requestTraffic();
                deserializationListener.routeManager.getActivity().finishRouting(deserializationListener.autoStart);
            }
        } else {
            // Route points are kept (false); only the route is requested again.
            deserializationListener.routeManager.resetNavigation(false, deserializationListener.autoStart);
        }
    }
}
