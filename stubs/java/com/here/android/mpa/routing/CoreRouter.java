// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the router. It routes a plan in
// straight legs through its waypoints in order and reports on the main looper.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class CoreRouter {
    public interface Listener {
        void onProgress(int percentage);

        void onCalculateRouteFinished(List<RouteResult> results, RoutingError error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private Listener pendingListener;

    /** The stand-in has no traffic, so the penalty changes no route and is not kept. */
    public void setDynamicPenalty(DynamicPenalty penalty) {
    }

    public boolean isBusy() {
        return pending != null;
    }

    /**
     * Routes the plan as it is now. While another calculation runs the answer is INVALID_OPERATION;
     * no waypoint or an invalid first one gives NO_START_POINT; a single waypoint or an invalid later
     * one gives NO_END_POINT_CHECK_OPTIONS.
     */
    public void calculateRoute(RoutePlan plan, final Listener listener) {
        if (pending != null) {
            finish(listener, RoutingError.INVALID_OPERATION);
            return;
        }
        final List<RouteWaypoint> waypoints = plan.getWaypoints();
        final RouteOptions.TransportMode mode = plan.getRouteOptions().getTransportMode();
        pendingListener = listener;
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                pendingListener = null;
                RoutingError error = check(waypoints);
                if (error != RoutingError.NONE) {
                    listener.onCalculateRouteFinished(new ArrayList<RouteResult>(), error);
                    return;
                }
                listener.onProgress(0);
                Route route = new Route(waypoints, mode);
                listener.onProgress(100);
                List<RouteResult> results = new ArrayList<>();
                results.add(new RouteResult(route));
                listener.onCalculateRouteFinished(results, RoutingError.NONE);
            }
        };
        handler.post(pending);
    }

    private static RoutingError check(List<RouteWaypoint> waypoints) {
        if (waypoints.isEmpty() || !valid(waypoints.get(0).getOriginalPosition())) {
            return RoutingError.NO_START_POINT;
        }
        if (waypoints.size() < 2) {
            return RoutingError.NO_END_POINT_CHECK_OPTIONS;
        }
        for (RouteWaypoint w : waypoints) {
            if (!valid(w.getOriginalPosition())) {
                return RoutingError.NO_END_POINT_CHECK_OPTIONS;
            }
        }
        return RoutingError.NONE;
    }

    private static boolean valid(GeoCoordinate c) {
        return c != null && c.isValid();
    }

    /** Drops the running calculation; its listener hears ROUTING_CANCELLED. */
    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            Listener listener = pendingListener;
            pending = null;
            pendingListener = null;
            finish(listener, RoutingError.ROUTING_CANCELLED);
        }
    }

    private void finish(final Listener listener, final RoutingError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCalculateRouteFinished(new ArrayList<RouteResult>(), error);
            }
        });
    }
}
