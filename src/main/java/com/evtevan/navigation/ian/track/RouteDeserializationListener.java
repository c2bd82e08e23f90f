/*
 * Handles the decoded planned route, then checks whether the saved navigation route still belongs
 * to the current route version. If it does, that route is decoded through RouteRestoreListener; if
 * not, navigation is requested anew.
 */
package com.evtevan.navigation.ian.track;

import android.util.Base64;

import com.here.android.mpa.routing.Route;

class RouteDeserializationListener implements Route.DeserializationCallback {
    final RouteManager routeManager;
    final boolean autoStart;

    RouteDeserializationListener(RouteManager routeManager, boolean autoStart) {
        this.routeManager = routeManager;
        this.autoStart = autoStart;
    }

    @Override
    public void onDeserializationComplete(Route.DeserializationResult result) {
        // A failed map-route decode only skips drawing it; the version check below still runs.
        if (result.error == Route.SerializerError.NONE) {
            routeManager.showRoute(result.route, false);
        }
        // A missing or different nav version means the saved navigation route is stale, so a new
        // route is requested instead.
        if ((routeManager.preferences.getNavRouteVersion().get() == null) || (!routeManager.preferences.getNavRouteVersion().get().equals(routeManager.routeVersion.toString()))) {
            routeManager.resetNavigation(false, autoStart);
            return;
        }
        // The nav decode needs a live activity and saved nav data; without either, nothing further
        // happens.
        if (routeManager.getActivity() != null && routeManager.preferences.getNavRouteSerialized().get() != null) {
            Route.deserializeAsync(Base64.decode(routeManager.preferences.getNavRouteSerialized().get(), Base64.NO_WRAP), new RouteRestoreListener(this));
        }
    }
}
