/*
 * Receives the traffic events for a requested route and replaces the manager's event list with
 * them. This happens only while the route id captured at request time is still the manager's
 * current route version; a stale or failed reply just empties the list.
 */
package com.evtevan.navigation.ian.track;

import com.here.android.mpa.guidance.TrafficUpdater;
import com.here.android.mpa.mapping.TrafficEvent;

import java.util.List;

class TrafficEventsListener implements TrafficUpdater.GetEventsListener {
    final TrafficRequestListener requestListener;

    TrafficEventsListener(TrafficRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onComplete(List<TrafficEvent> trafficEvents, TrafficUpdater.Error error) {
        // Identity comparison of the UUID captured in the request listener against the current
        // routeVersion field.
        if (requestListener.routeId == requestListener.routeManager.routeVersion) {
            requestListener.routeManager.trafficEvents.clear();
            // On error the list stays empty after the clear above.
            if (error == TrafficUpdater.Error.NONE) {
                requestListener.routeManager.trafficEvents.addAll(trafficEvents);
                // Events are stored either way, but the traffic display is refreshed only while
                // navigation is not stopped.
                if (requestListener.routeManager.getActivity() != null && requestListener.routeManager.getActivity().navigationController.getState() != NavigationController.ControllerState.STOPPED) {
                    requestListener.routeManager.getActivity().trafficEventManager.refreshTrafficEvents();
                }
            }
        } else {
            requestListener.routeManager.trafficEvents.clear();
        }
    }
}
