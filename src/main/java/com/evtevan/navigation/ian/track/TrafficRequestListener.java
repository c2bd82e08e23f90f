/*
 * Tracks the status of a traffic request for one route. Every non-error state marks that route's
 * traffic as current, refreshes the layout, cancels any outstanding request in the background and
 * fetches the events through TrafficEventsListener. An error state clears all traffic state.
 */
package com.evtevan.navigation.ian.track;

import android.os.AsyncTask;

import com.here.android.mpa.guidance.TrafficUpdater;
import com.here.android.mpa.routing.Route;

import java.util.UUID;

class TrafficRequestListener implements TrafficUpdater.Listener {
    final RouteManager routeManager;
    /**
     * Route version at request time, used later to drop replies that belong to an older route.
     */
    final UUID routeId;
    final Route route;

    TrafficRequestListener(RouteManager routeManager, UUID routeId, Route route) {
        this.routeManager = routeManager;
        this.routeId = routeId;
        this.route = route;
    }

    @Override
    public void onStatusChanged(TrafficUpdater.RequestState state) {
        if ((state != TrafficUpdater.RequestState.ERROR)) {
            if (routeManager.getActivity() == null) {
                return;
            }
            routeManager.trafficRouteVersion = routeId;
            routeManager.getActivity().refreshLayout();

            // -1 means no request is outstanding.
            if (routeManager.trafficRequestId != -1) {
                AsyncTask.execute(new CancelTrafficRequestTask(this));
                routeManager.trafficRequestId = -1;
            }
            routeManager.trafficUpdater.getEvents(route, new TrafficEventsListener(this));
        } else {
            // Resetting the id to -1 lets onStop skip the cancel.
            routeManager.trafficRouteVersion = null;
            routeManager.trafficRequestId = -1;
            routeManager.trafficEvents.clear();
        }
    }
}
