/*
 * Plans, stores and draws routes for the map and for navigation. Requests queue in pendingRequests
 * and run one at a time. processRequest builds a RoutePlan, either from the current location plus
 * the remaining waypoints (navigation) or from the navigation method's points. CoreRouter
 * calculates it, and the callback retries, reports an error, or saves, shows and fetches traffic
 * for the result before processNext starts the next request. Both MapRoutes are serialized with a
 * version id into SessionPreferences so restoreNavigation can rebuild them. trimPassedWaypoints
 * and insertViaPoint edit the waypoint lists against the remaining route geometry.
 */
package com.evtevan.navigation.ian.track;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.guidance.TrafficUpdater;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.DynamicPenalty;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.RoutingError;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.ian.controllers.navigation.NavigationMethod;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.WaypointColor;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RouteManager extends NavigationBaseController {
    SessionPreferences preferences;
    SettingsPreferences settingsPreferences;
    Application application;
    private CoreRouter router;
    private Gson gson;
    /**
     * Planned (non-navigation) route object; showRoute builds it, but only showRouteOnMap puts it
     * on the map.
     */
    private MapRoute route;
    /**
     * Navigation route object, drawn above the planned one; its Route is the source for traffic
     * requests, waypoint trimming and via insertion.
     */
    private MapRoute traveledRoute;
    /**
     * Kept index-aligned with routePoints: entry i is the routing waypoint for route point i, and
     * every trim or insert changes both lists at the same index.
     */
    private List<RouteWaypoint> waypoints = new ArrayList<>();
    private List<RoutePoint> routePoints = new ArrayList<>();
    /**
     * Taken from the navigation method by each request that passes the two-point check.
     */
    private List<PointOfInterest> pointsOfInterest = new ArrayList<>();

    /**
     * Id of the route last calculated or restored; it is written into the saved route versions and
     * compared against them on restore.
     */
    UUID routeVersion = null;
    /**
     * Route id whose traffic request last reported a non-error state; null after an error.
     */
    UUID trafficRouteVersion = null;
    /**
     * Filled by TrafficEventsListener; emptied on failed or stale traffic replies.
     */
    List<TrafficEvent> trafficEvents = new ArrayList<>();
    TrafficUpdater trafficUpdater;
    /**
     * Id of the outstanding TrafficUpdater request, or -1 when there is none.
     */
    long trafficRequestId = -1;

    /**
     * First-in first-out queue. The head is the request being processed, and it stays in the list
     * until processNext removes it.
     */
    private List<RouteRequest> pendingRequests = new ArrayList<>();

    /**
     * True while a calculation runs; enqueue and processNext start the head only when this is
     * false.
     */
    private boolean busy = false;
    private boolean editable = true;
    /**
     * Set during trimPassedWaypoints so that canSave refuses a nested save.
     */
    private boolean saving = false;
    /**
     * True from the moment restoreNavigation finds a matching saved map version until
     * RouteRestoreListener shows the navigation route.
     */
    boolean restored = false;
    /**
     * Wall-clock milliseconds of the last successful trimPassedWaypoints.
     */
    public long lastSaveTime = 0;
    /**
     * Counts retries of the current request; it resets to 0 on success, on final failure and on
     * INVALID_OPERATION.
     */
    private int rerouteAttempts = 0;

    /**
     * isFirstPass decides which half of the progress bar a navigation request fills; together with
     * the other getters it identifies duplicates in containsRequest.
     */
    public interface RouteRequest {
        int getNotificationId();
        void onRouteFinished(RoutingError error, boolean doShow);
        boolean isNavigation();
        boolean isFirstPass();
    }

    /**
     * Call this only with the queue head, because every early exit calls processNext, which
     * removes index 0. A null request or a missing or finishing activity just moves on to the next
     * request.
     */
    private void processRequest(RouteRequest routeRequest) {
        if(routeRequest == null){
            processNext();
            return;
        }
        if(getActivity() == null){
            processNext();
            return;
        }
        if(getActivity().isFinishing()){
            processNext();
            return;
        }
        // Set before the plan is built, so that an enqueue made from inside this call only
        // appends.
        busy = true;

        getActivity().refreshLayout();
        NavigationMethod method = getActivity().navigationMethod;
        // A non-navigation request with fewer than two points has nothing to route, so it is
        // reported as cancelled with doShow false.
        if (!routeRequest.isNavigation() && method.getRoutePoints().size() < 2) {
            busy = false;
            routeRequest.onRouteFinished(RoutingError.ROUTING_CANCELLED, false);
            processNext();
            return;
        }

        pointsOfInterest = method.getPointsOfInterest();

        // check is navigatie request en routepoints nog leeg, zo ja niet doen!
        if (routeRequest.isNavigation() && routePoints.size() == 0) {
            // Navigation starts directly, with no calculation, and the outcome is reported as
            // NONE.
            getActivity().navigationController.startNavigationWithRoute(RoutingError.NONE, true);
            busy = false;
            processNext();
            return;
        }

        // Final so the router callback can read its first waypoint and its options when deciding
        // whether to retry.
        final RoutePlan routePlan = new RoutePlan();

        // Navigation plans start at the current location and continue with the stored waypoints,
        // so plan waypoint 0 is never a stored point.
        if(routeRequest.isNavigation()){
            Location location = ((NavigationMapController)getActivity().presenter).getLastLocation();
            // Falls back from the presenter's last location to the provider. If both are null, a
            // fresh fix is requested and the call returns with busy still true.
            if(location == null){
                location = getActivity().locationProvider.getLocation();

                if(location == null){
                    getActivity().locationProvider.requestLocation(new LocationProvider.LocationCallback() {
                        @Override
                        public void onLocation(Location location) {
                            // busy is still true here, so enqueue only appends this request again.
                            // processNext then drops the head (this same request) and starts the
                            // next one, which is the re-queued request if nothing else was
                            // waiting.
                            enqueue(routeRequest);
                            busy = false;
                            processNext();
                        }
                    });
                    return;
                }
            }

            final List<RoutePoint> navigationRoutePoints = new ArrayList<>();
            navigationRoutePoints.add(new RoutePoint(location.getLatitude(), location.getLongitude(), RoutePoint.Type.LOCATION));

            RouteWaypoint first = new RouteWaypoint(new GeoCoordinate(location.getLatitude(), location.getLongitude()));
            routePlan.addWaypoint(first);

            for (RouteWaypoint routeWaypoint : waypoints) {
                routePlan.addWaypoint(routeWaypoint);
            }

            navigationRoutePoints.addAll(routePoints);
            refreshMarkers(navigationRoutePoints);
        } else{
            // This local list shadows the routePoints field; non-navigation plans use every point
            // of the navigation method, in order.
            List<RoutePoint> routePoints = method.getRoutePoints();
            for (int i = 0; i < routePoints.size(); i++) {
                routePlan.addWaypoint(new RouteWaypoint(new GeoCoordinate(routePoints.get(i).getLat(), routePoints.get(i).getLon())));
            }
        }



        RouteOptions routeOptions = new RouteOptions();

        // WALK maps to pedestrian and BIKE to bicycle; every other mode routes by car.
        switch (method.getMode()) {
            case WALK:
                routeOptions.setTransportMode(RouteOptions.TransportMode.PEDESTRIAN);
                break;
            case BIKE:
                routeOptions.setTransportMode(RouteOptions.TransportMode.BICYCLE);
                break;
            default:
                routeOptions.setTransportMode(RouteOptions.TransportMode.CAR);
        }

        routeOptions.setRouteType(RouteOptions.Type.FASTEST);
        // Each avoid flag becomes the inverse "allowed" option.
        routeOptions.setHighwaysAllowed(!method.getAvoidHighways());
        routeOptions.setTollRoadsAllowed(!method.getAvoidTollroads());
        routeOptions.setDirtRoadsAllowed(!method.getAvoidDirtRoads());
        routeOptions.setTunnelsAllowed(!method.getAvoidTunnels());
        routeOptions.setFerriesAllowed(!method.getAvoidFerries());
        // A heading is passed only on the first attempt of a navigation request, and only at speed
        // 3.0 or more with a known heading; every other case sets 65535. Example: heading 87.6 at
        // speed 5 gives start direction 88. After one retry, rerouteAttempts is 1 and the plan
        // gets 65535.
        if (routeRequest.isNavigation() && rerouteAttempts < 1) {
            if (getActivity().presenter instanceof NavigationMapController) {
                GeoPosition geoPosition = ((NavigationMapController) getActivity().presenter).getBestPosition();
                if (geoPosition != null && geoPosition.getSpeed() >= 3.0 && geoPosition.getHeading() != GeoPosition.UNKNOWN) {
                    routeOptions.setStartDirection((int)Math.round(geoPosition.getHeading()));
                } else {
                    routeOptions.setStartDirection(65535);
                }
            } else {
                routeOptions.setStartDirection(65535);
            }
        } else {
            routeOptions.setStartDirection(65535);
        }
        routePlan.setRouteOptions(routeOptions);

        DynamicPenalty dynamicPenalty = new DynamicPenalty();
        if (method.isTrafficAwareRouting()) {
            dynamicPenalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.OPTIMAL);
        } else {
            dynamicPenalty.setTrafficPenaltyMode(Route.TrafficPenaltyMode.DISABLED);
        }
        // The penalty is set on the shared router before each calculation.
        router.setDynamicPenalty(dynamicPenalty);

        // The listener runs later; until it does, busy stays true and new requests only queue.
        router.calculateRoute(routePlan, new CoreRouter.Listener() {
            @Override
            public void onProgress(int percentage) {
                // Progress mapping, for a reported 40: a later navigation pass shows 40/2+50 = 70,
                // a non-navigation request shows 20, and a first navigation pass shows 40
                // unchanged.
                if (getActivity() != null) {
                    if (routeRequest.isNavigation() && !routeRequest.isFirstPass()) {
                        percentage /= 2;  // dan laatste helft
                        percentage += 50;
                    } else if (!routeRequest.isNavigation()) {  // start request
                        percentage /= 2;  // dan eerste helft
                    }
                    getActivity().statusWidget.showProgress(routeRequest.getNotificationId(), true, percentage);
                }
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                if(getActivity() == null){
                    return;
                }
                // The version is read from the navigation method on every completion, failures
                // included, before anything is saved.
                routeVersion = getActivity().navigationMethod.getRouteVersion();

                Log.i("RoutingRequest", "Finished calc for type nav? " + routeRequest.isNavigation() + " with " + error);
                boolean doShow = true;
                // VIOLATES_OPTIONS that still returned results is treated as success, and the
                // first result is used.
                if ((error != RoutingError.NONE) && !(error == RoutingError.VIOLATES_OPTIONS && results.size() > 0)) {
                    // INVALID_OPERATION is re-queued each time it occurs, with the counter reset
                    // to 0.
                    if (error == RoutingError.INVALID_OPERATION) {
                        rerouteAttempts = 0;
                        enqueue(routeRequest);
                        busy = false;
                        processNext();
                        return;
                    }

                    // One retry when no start point was found and the plan's first waypoint is a
                    // stop waypoint.
                    if (error == RoutingError.NO_START_POINT && routePlan.getWaypoint(0).getWaypointType() == RouteWaypoint.Type.STOP_WAYPOINT && rerouteAttempts < 1) {
                        rerouteAttempts++;
                        enqueue(routeRequest);
                        busy = false;
                        processNext();
                        return;
                    }

                    // Als error == VIOLATES_OPTIONS dan oplossen door de startDirection te verwijderen, dus default value
                    if (routeRequest.isNavigation() && error == RoutingError.VIOLATES_OPTIONS) {
                        // Retried once, and only when a heading was set. The retry runs with
                        // rerouteAttempts 1, so processRequest sets 65535.
                        if (routePlan.getRouteOptions().getStartDirection() != 65535 && rerouteAttempts < 1) {
                            rerouteAttempts++;
                            enqueue(routeRequest);
                            busy = false;
                            processNext();
                            return;
                        }
                    }

                    // Als de error NETWORK_COMMUNICATION, NO_CONNECTIVITY, GRAPH_DISCONNECTED, INSUFFICIENT_MAP_DATA, VIOLATES_OPTIONS, GRAPH_DISCONNECTED_CHECK_OPTIONS is tijdens navigeren
                    // moet hij het minstens nog 1 keer proberen
                    if (routeRequest.isNavigation() && getActivity() != null && getActivity().navigationController.getState() == NavigationController.ControllerState.STARTED && rerouteAttempts < 2) {
                        // While navigation is STARTED these errors are retried until
                        // rerouteAttempts reaches 2, counting any earlier retry of this request.
                        // After that, the error message below is shown.
                        if (error == RoutingError.NETWORK_COMMUNICATION || error == RoutingError.NO_CONNECTIVITY || error == RoutingError.GRAPH_DISCONNECTED || error == RoutingError.INSUFFICIENT_MAP_DATA || error == RoutingError.VIOLATES_OPTIONS || error == RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS) {
                            rerouteAttempts++;
                            enqueue(routeRequest);
                            busy = false;
                            processNext();
                            return;
                        }
                    }
                    // Final failure: the counter resets, and the route object of the failed kind
                    // is taken off the map.
                    rerouteAttempts = 0;

                    busy = false;
                    if (routeRequest.isNavigation()) {
                        removeTraveledRoute();
                        traveledRoute = null;
                    } else {
                        removeRoute();
                        route = null;
                    }
                    // clearRoutes(false) also removes both map routes and every saved route key,
                    // not only those of the failed kind.
                    clearRoutes(false);

                    // Errors not listed below keep -1 as the detail message id.
                    int message = -1;

                    switch (error) {
                        case GRAPH_DISCONNECTED:           // eiland
                            message = R.string.route_calculation_failed_graphdisconnected;
                        break;
                        case GRAPH_DISCONNECTED_CHECK_OPTIONS:  // eiland met optie
                        case VIOLATES_OPTIONS:     // in deze set
                        case NO_END_POINT_CHECK_OPTIONS:  // eindpunt in deze set
                        case CANNOT_DO_PEDESTRIAN:
                            message = R.string.route_calculation_failed_violatesoptions;
                        break;
                        case NETWORK_COMMUNICATION:
                        case NO_CONNECTIVITY:
                            message = R.string.route_calculation_failed_network;
                        break;
                        case INSUFFICIENT_MAP_DATA:
                            message = R.string.route_calculation_failed_insufficientdata;
                        break;
                        default:
                    }

                    getActivity().statusWidget.showError(R.string.route_calculation_failed_permanent, message, false, 2500);
                    // doShow false is passed to onRouteFinished below.
                    doShow = false;
                } else {
                    rerouteAttempts = 0;
                    busy = false;
                    // Hides the status widget that onProgress filled.
                    getActivity().statusWidget.setVisibility(View.GONE);

                    // Only the first result is used.
                    Route route = results.get(0).getRoute();

                    // Saved under routeVersion so restoreNavigation can match it later;
                    // serialization completes in a callback and does not hold up drawing.
                    saveRoute(route, routeRequest.isNavigation(), routeVersion.toString());

                    showRoute(route, routeRequest.isNavigation());

                    if (routeRequest.isNavigation()) {
                        // Traffic is fetched only for navigation routes, because requestTraffic
                        // reads traveledRoute.
                        requestTraffic();
                    }
                }
                // Runs for both outcomes; retries return earlier and skip it.
                routeRequest.onRouteFinished(error, doShow);
                // Removes this request, which is the head, and starts the next queued one.
                processNext();
            }
        });
    }

    /**
     * Returns a BitmapDrawable's own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    private Bitmap toBitmap (Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Colors not listed fall back to the blue stop icon.
     */
    private int iconForColor(WaypointColor color){
        switch (color){
            case RED:
                return R.drawable.ic_red_stop;
            case BLUE:
                return R.drawable.ic_blue_stop;
            case YELLOW:
                return R.drawable.ic_yellow_stop;
            case GREEN:
                return R.drawable.ic_green_stop;
            case ROSE:
                return R.drawable.ic_rose_stop;
        }
        return R.drawable.ic_blue_stop;
    }

    /**
     * Drops the queue head (the finished or skipped request). The new head starts only when no
     * calculation is busy; an empty queue is left alone.
     */
    private void processNext(){
        if(pendingRequests.size() > 0){
            pendingRequests.remove(0);
            if(pendingRequests.size() > 0 && !busy){
                processRequest(pendingRequests.get(0));
            }
        }
    }

    /**
     * Clears restored, and with removeRoutePoints true also clears the activity's route points.
     * The new route comes from the activity's requestRoute, with autoStart passed on.
     */
    final void resetNavigation(boolean removeRoutePoints, boolean autoStart) {
        if (getActivity() == null) {
            return;
        }
        restored = false;
        if (removeRoutePoints) {
            getActivity().clearRoutePoints();
        }
        getActivity().requestRoute(false, true, autoStart);
    }

    /**
     * On success, the Base64 text (no line wraps) goes to the nav or map slot, and routeId goes to
     * both version keys. On failure, that slot and both version keys are removed, so a later
     * restore falls back to a new request. A null route does nothing.
     */
    private void saveRoute(Route route, boolean isNavigation, String routeId) {
        if (route != null) {
            Route.serializeAsync(route, new Route.SerializationCallback() {
                @Override
                public void onSerializationComplete(Route.SerializationResult serializationResult) {
                    if (serializationResult.error == Route.SerializerError.NONE) {
                        byte[] data = serializationResult.data;
                        String savableData = Base64.encodeToString(data, Base64.NO_WRAP);
                        if (isNavigation) {
                            preferences.getNavRouteSerialized().put(savableData);
                        } else {
                            preferences.getMapRouteSerialized().put(savableData);
                        }
                        preferences.getNavRouteVersion().put(routeId);
                        preferences.getMapRouteVersion().put(routeId);
                    } else {
                        if (isNavigation) {
                            preferences.getNavRouteSerialized().remove();
                        } else {
                            preferences.getMapRouteSerialized().remove();
                        }
                        preferences.getNavRouteVersion().remove();
                        preferences.getMapRouteVersion().remove();
                    }
                }
            });
        }
    }

    /**
     * Redraws the point-of-interest markers captured by the last processRequest.
     */
    private void refreshMarkers(List<RoutePoint> markers){
        if(getActivity() == null){
            return;
        }
        showPoisOnMap(pointsOfInterest);
    }

    /**
     * Replaces the MapRoute of the given kind: the old object is taken off the map and a new one
     * is built, but not added to the map here. Navigation routes sit at z 5 with a transparent
     * traveled part; planned routes sit at z 4 in dark grey.
     */
    final void showRoute(Route current, boolean isNavigation) {
        if (getActivity() == null) {
            return;
        }
        if (isNavigation) {
            if(traveledRoute != null){
                ((NavigationMapController)getActivity().presenter).map.removeMapObject(traveledRoute);
            }
            traveledRoute = new MapRoute(current);
            traveledRoute.setTraveledColor(ContextCompat.getColor(application, android.R.color.transparent));
            traveledRoute.setZIndex(5);
        } else {
            if(route != null){
                ((NavigationMapController)getActivity().presenter).map.removeMapObject(route);
            }
            route = new MapRoute(current);
            route.setColor(Color.parseColor("#333333"));
            route.setZIndex(4);
        }
    }

    /**
     * Matches on notification id, navigation flag and first-pass flag. The head being processed is
     * still in the queue, so a running request also matches.
     */
    public boolean containsRequest(RouteRequest request){
        if(pendingRequests.size() != 0){
            for(RouteRequest pendingRequest : pendingRequests){
                if(pendingRequest.getNotificationId() == request.getNotificationId() && pendingRequest.isNavigation() == request.isNavigation() && pendingRequest.isFirstPass() == request.isFirstPass()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All five route keys are always cleared. Map objects and fields are cleared only when not
     * called on pause, so a paused screen keeps its drawn routes.
     */
    public void clearRoutes(boolean calledOnPause){
        preferences.getRouteVersion().remove();
        preferences.getMapRouteVersion().remove();
        preferences.getMapRouteSerialized().remove();
        preferences.getNavRouteVersion().remove();
        preferences.getNavRouteSerialized().remove();
        if (!calledOnPause) {
            refreshMarkers(new ArrayList<RoutePoint>());
            removeRoute();
            removeTraveledRoute();
            route = null;
            traveledRoute = null;
        }
    }

    public UUID getRouteId(){
        return routeVersion;
    }

    public MapRoute getPlannedRoute() {
        return route;
    }

    /**
     * Via points get a stop icon with their number drawn on. Other points use a drawable named
     * "waypoint_icon_" plus a suffix: a type name, or a color (blue when none) and a number. The
     * number is the point's own when it is 1 to 200, 1 when it is above 200, and otherwise the
     * argument, reset to 1 above 200. Example: a point numbered 0 with argument 7 gets the color
     * string plus "_7".
     */
    public Bitmap getWaypointIcon(RoutePoint point, int number) {
        if (point.getIsViaPunt()) {
            return createNumberedIcon(iconForColor(point.getColor()), String.valueOf(point.getNumber()));
        } else {
            String resourceName = "waypoint_icon_";
            RoutePoint.Type type = point.getType();
            if (type != null) {
                switch (point.getType()) {
                    case LOCATION:
                        resourceName += "me";
                    break;
                    case SEARCH:
                        resourceName += "search";
                    break;
                    case DESTINATION:
                        resourceName += "destination";
                    break;
                    case FAVORITE:
                        resourceName += "favorite";
                    break;
                    default:
                        String colorName = WaypointColor.BLUE.getAsString();
                        if (point.getColor() != null) {
                            colorName = point.getColor().getAsString();
                        }

                        if (point.getNumber() >= 1) {
                            int numberToUse = 1;
                            if (point.getNumber() <= 200) {
                                numberToUse = point.getNumber();
                            }
                            resourceName += colorName + "_" + numberToUse;
                        } else {
                            if (number > 200) {
                                number = 1;
                            }
                            resourceName += colorName + "_" + number;
                        }
                    }
            } else {
                // A null type is handled the same way as the default case above.
                String colorName = WaypointColor.BLUE.getAsString();
                if (point.getColor() != null) {
                    colorName = point.getColor().getAsString();
                }

                if (point.getNumber() >= 1) {
                    int numberToUse = 1;
                    if (point.getNumber() <= 200) {
                        numberToUse = point.getNumber();
                    }
                    resourceName += colorName + "_" + numberToUse;
                } else {
                    if (number > 200) {
                        number = 1;
                    }
                    resourceName += colorName + "_" + number;
                }
            }

            // The drawable is looked up by name at runtime and scaled to 28 by 35 dp without
            // filtering.
            return Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(application.getResources(), application.getResources().getIdentifier(resourceName, "drawable", application.getPackageName())),
                    DisplayUtils.dpToPx(application, 28),
                    DisplayUtils.dpToPx(application, 35),
                    false
            );
        }
    }

    public MapRoute getTraveledRoute() {
        return traveledRoute;
    }

    public int getRoutePointCount() {
        return routePoints.size();
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    /**
     * One waypoint is not counted as a via; an empty list gives 0, not -1.
     */
    public int getViaCount() {
        return Math.max(0, waypoints.size() - 1);
    }

    public List<TrafficEvent> getTrafficEvents() {
        return trafficEvents;
    }

    public UUID getTrafficRouteVersion() {
        return trafficRouteVersion;
    }

    public List<RouteWaypoint> getWaypoints() {
        return waypoints;
    }

    public void removeRoute(){
        if(getActivity() == null){
            return;
        }
        if(route != null){
            ((NavigationMapController)getActivity().presenter).map.removeMapObject(route);
        }
    }

    public void removeTraveledRoute(){
        if(getActivity() == null){
            return;
        }
        if(traveledRoute != null){
            ((NavigationMapController)getActivity().presenter).map.removeMapObject(traveledRoute);
        }
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Saving is refused while a calculation or another save runs.
     */
    public boolean canSave() {
        return !saving && !busy;
    }

    /**
     * Needs at least one route point, since get(0) throws on an empty list.
     */
    public boolean isFirstPointNotVia() {
        return !getRoutePoints().get(0).getIsViaPunt();
    }

    /**
     * Must run before any route request (router) and before trimPassedWaypoints or
     * restoreNavigation (gson).
     */
    public void initialize() {
        router = new CoreRouter();
        gson = new Gson();
    }

    public void saveProgress() {
        trimPassedWaypoints();
    }

    /**
     * Returns false without writing when a save or calculation runs, when the activity is gone or
     * finishing, or when the route or position is missing or invalid. Otherwise it drops passed
     * waypoints while navigating, then always writes routePoints as JSON and sets lastSaveTime.
     */
    public boolean trimPassedWaypoints() {
        if (!canSave()) {
            return false;
        }
        if(getActivity() == null || getActivity().isFinishing()){
            return false;
        }

        // alles tot en met het laatst behaalde maneuvernummer moet uit de routepoints verdwijnen
        // dat laatst behaalde maneuvernummer komt in de preferences
        saving = true;
        // Trimming happens only while navigation is not stopped and a navigation route exists;
        // otherwise the points are saved unchanged.
        if (getActivity().navigationController.getState() != NavigationController.ControllerState.STOPPED && traveledRoute != null) {
            // alles tot iets later (bv. 50 meter) door dan waar de waypoints gematcht zijn
            Route currentRoute = traveledRoute.getRoute();
            if (currentRoute == null) {
                saving = false;
                return false;
            }

            // maak een cumulatieve lijst met coordinaten uit alle vooruitliggende maneuvers

            GeoPosition gp = ((NavigationMapController) getActivity().presenter).getBestPosition();
            if (gp == null || !gp.isValid()) {
                saving = false;
                return false;
            }
            GeoCoordinate ltdgc = gp.getCoordinate();
            if (ltdgc == null || !ltdgc.isValid()) {
                saving = false;
                return false;
            }
            // The remaining geometry runs from the stored maneuver onward, with that first
            // maneuver cut at the point nearest the current position. A negative stored index is
            // raised to 0.
            int startManeuver = preferences.getLastManeuverIndex().get();
            startManeuver = Math.max(startManeuver, 0);

            List<GeoCoordinate> geoCoordinates = new ArrayList<>();
            List<Maneuver> maneuvers = currentRoute.getManeuvers();
            for (int i = startManeuver; i < maneuvers.size(); i++) {
                List<GeoCoordinate> maneuverCoordinates = maneuvers.get(i).getManeuverGeometry();
                if (maneuverCoordinates.isEmpty()) {
                    continue;
                }
                if (i == startManeuver) {
                    GeoPolyline geoPolyline = new GeoPolyline(maneuverCoordinates);
                    for (int j = geoPolyline.getNearestIndex(ltdgc); j < maneuverCoordinates.size(); j++) {
                        geoCoordinates.add(maneuverCoordinates.get(j));
                    }
                } else {
                    geoCoordinates.addAll(maneuverCoordinates);
                }
            }

            if (!geoCoordinates.isEmpty()) {
                boolean wpFound = false;
                // The first waypoint lying on any remaining segment decides the cut. A waypoint
                // lies on a segment when its distance to it is under the segment length or 10 m,
                // whichever is larger.
                for (int i = 0; i < waypoints.size(); i++) {
                    RouteWaypoint rw = waypoints.get(i);
                    if (geoCoordinates.size() >= 2) {
                        for (int j = 1; j < geoCoordinates.size(); j++) {
                            List<GeoCoordinate> gcl = new ArrayList<>();
                            gcl.add(geoCoordinates.get(j-1));
                            gcl.add(geoCoordinates.get(j));
                            GeoPolyline gpl = new GeoPolyline(gcl);
                            if (rw.getNavigablePosition().distanceTo(gpl.getNearest(rw.getNavigablePosition())) < Math.max(gpl.length(), 10)) {
                                // Example with three waypoints: i=1 matched and 120 m away gives
                                // index 1, which drops the first. Within 50 m it counts as
                                // reached, giving index 2, which keeps only the last. Index 0
                                // trims nothing.
                                int index = i;

                                if (rw.getNavigablePosition().distanceTo(ltdgc) < 50) {
                                    index++;
                                }

                                if (index > 0) {
                                    // The min keeps at least the last element, and the fields
                                    // become subList views of the old lists.
                                    waypoints = waypoints.subList(Math.min(index, waypoints.size() - 1), waypoints.size());
                                    routePoints = routePoints.subList(Math.min(index, routePoints.size() - 1), routePoints.size());
                                }

                                wpFound = true;
                                break;
                            }
                        }
                    } else {
                        // With a single remaining coordinate, the waypoint must lie within 10 m of
                        // it.
                        if (rw.getNavigablePosition().distanceTo(geoCoordinates.get(0)) < 10) {
                            // TODO hier aanpassen op als er verder geen geoCoordinates meer zijn, nagaan of je hier ook nog in springt
                            int index = i;
                            if (rw.getNavigablePosition().distanceTo(ltdgc) < 50) {
                                index++;
                            }

                            if (index > 0) {
                                waypoints = waypoints.subList(Math.min(index, waypoints.size() - 1), waypoints.size());
                                routePoints = routePoints.subList(Math.min(index, routePoints.size() - 1), routePoints.size());
                            }
                            break;
                        }
                    }
                    if (wpFound) {
                        break;
                    }
                }
            }
        }
        // Runs on every call that got this far, whether or not anything was trimmed.
        preferences.getRoutePoints().put(gson.toJson(routePoints));
        saving = false;
        lastSaveTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onStop() {
        removeRoute();
        removeTraveledRoute();
        route = null;
        traveledRoute = null;
        if(routeVersion != null && getActivity() != null && getActivity().navigationController.getState() != NavigationController.ControllerState.STOPPED) {
            preferences.getRouteVersion().put(routeVersion.toString());
        } else {
            preferences.getRouteVersion().remove();
        }
        if (trafficUpdater != null && trafficRequestId != -1) {
            // The id is copied before the field is reset, because the background task runs later.
            final long requestId = trafficRequestId;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    trafficUpdater.cancelRequest(requestId);
                }
            });
            trafficRequestId = -1;
        }
        // Any running calculation is cancelled and the queue emptied, so no request survives the
        // stop.
        if (router != null && router.isBusy()) {
            router.cancel();
        }
        pendingRequests.clear();
        busy = false;
        super.onStop();
    }

    public void setRouteId(UUID routeId) {
        this.routeVersion = routeId;
    }

    /**
     * Rebuilds both lists in place, one waypoint per route point in the same order; null leaves
     * both empty.
     */
    public void setRoutePoints(List<RoutePoint> routePoints){
        List<RouteWaypoint> waypoints = new ArrayList<>();
        this.waypoints.clear();
        this.routePoints.clear();
        if(routePoints != null) {
            for (int i = 0; i < routePoints.size(); i++) {
                waypoints.add(new RouteWaypoint(new GeoCoordinate(routePoints.get(i).getLat(), routePoints.get(i).getLon())));
            }
            this.waypoints.addAll(waypoints);
            this.routePoints.addAll(routePoints);
        }
    }

    /**
     * Puts the planned route on the map; it needs an earlier showRoute to have built it.
     */
    public void showRouteOnMap(){
        if(getActivity() != null && route != null){
            ((NavigationMapController)getActivity().presenter).map.addMapObject(route);
        }
    }

    public void showTraveledRouteOnMap(){
        if(getActivity() != null && traveledRoute != null){
            ((NavigationMapController)getActivity().presenter).map.addMapObject(traveledRoute);
        }
    }

    /**
     * Drops the first n entries of both lists but keeps at least the last one; for example, 4
     * points and n=10 keep only the last. An empty list makes size-1 negative, and subList throws.
     */
    public void skipWaypoints(int numberOfWayponts){
        this.waypoints = this.waypoints.subList(Math.min(numberOfWayponts, waypoints.size() -1), waypoints.size());
        this.routePoints = this.routePoints.subList(Math.min(numberOfWayponts, routePoints.size() - 1), routePoints.size());
    }

    /**
     * Every path that cannot reuse saved data calls resetNavigation with true, which also clears
     * the activity's route points.
     */
    public void restoreNavigation(boolean startNavigation){
        if(preferences.getRouteVersion().get() != null && !preferences.getRouteVersion().get().equals("")){
            UUID uuid;
            try {
                uuid = UUID.fromString(preferences.getRouteVersion().get());
            } catch (IllegalArgumentException iae) {
                // An unparsable stored version is reported, and navigation starts anew.
                resetNavigation(true, startNavigation);
                FirebaseCrashlytics.getInstance().recordException(iae);
                return;
            }
            restored = false;
            setRouteId(uuid);
            // The planned route is restored only when its saved version equals the restored id.
            // Decoding continues in RouteDeserializationListener, which then checks the nav
            // version.
            if (preferences.getMapRouteVersion().get() != null && preferences.getMapRouteVersion().get().equals(routeVersion.toString())) {
                restored = true;
                Route.deserializeAsync(Base64.decode(preferences.getMapRouteSerialized().get(), Base64.NO_WRAP), new RouteDeserializationListener(this, startNavigation));
            }
            if(restored){
                getActivity().statusWidget.showMessage(R.string.preparing_navigation, true);
            }
            // Route points are restored synchronously while the route decodes; an empty string or
            // "[]" counts as nothing to restore.
            if(restored && preferences.getRoutePoints().get() != null && !preferences.getRoutePoints().get().equals("") && !preferences.getRoutePoints().get().equals("[]")){
                try {
                    List<RoutePoint> routePoints = gson.fromJson(preferences.getRoutePoints().get(), new TypeToken<List<RoutePoint>>(){}.getType());
                    if(routePoints.size() > 0){
                        setRoutePoints(routePoints);
                        // The location is used only to redraw markers. With no fix, the route is
                        // recalculated while the points are kept.
                        getActivity().locationProvider.requestLocation(new LocationProvider.LocationCallback() {
                            @Override
                            public void onLocation(Location location) {
                                if(location != null){
                                    List<RoutePoint> navigationRoutePoints = new ArrayList<>();
                                    navigationRoutePoints.add(new RoutePoint(location.getLatitude(), location.getLongitude(), RoutePoint.Type.LOCATION));

                                    navigationRoutePoints.addAll(RouteManager.this.routePoints);
                                    refreshMarkers(navigationRoutePoints);
                                } else{
                                    resetNavigation(false, startNavigation);
                                }
                            }
                        });
                    } else {
                        resetNavigation(true, startNavigation);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    resetNavigation(true, startNavigation);
                }
            } else {
                resetNavigation(true, startNavigation);
            }
        } else{
            resetNavigation(true, startNavigation);
        }
    }

    /**
     * Needs an initialized map engine and a navigation route; the TrafficUpdater singleton is
     * fetched on first use.
     */
    public void requestTraffic(){
        if (!MapEngine.isInitialized()) return;
        if (traveledRoute == null || traveledRoute.getRoute() == null) {
            return;
        }

        if (trafficUpdater == null) {
            trafficUpdater = TrafficUpdater.getInstance();
        }
        Route route = traveledRoute.getRoute();
        // The current route id is captured so that the listeners can recognise replies for an
        // earlier route.
        final UUID routeId = routeVersion;
        TrafficUpdater.RequestInfo trafficUpdaterRequest = trafficUpdater.request(route, 1, new TrafficRequestListener(this, routeId, route));

        // A rejected request clears the old events and leaves no id to cancel.
        if (trafficUpdaterRequest != null && trafficUpdaterRequest.getError() == TrafficUpdater.Error.NONE) {
            trafficRequestId = trafficUpdaterRequest.getRequestId();
        } else {
            trafficRequestId = -1;
            trafficEvents.clear();
        }
    }

    /**
     * Draws white bold 40 px text, centered vertically, using baseline = height/2 -
     * (descent+ascent)/2. Ascent is negative, so with height 100, ascent -30 and descent 8, the
     * baseline is 50 + 11 = 61. The x position is 10 px left of center.
     */
    public Bitmap createNumberedIcon(int icon, String text) {
        Bitmap bitmap = toBitmap(application.getResources().getDrawable(icon, null));

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setTypeface(Typeface.create("Arial", Typeface.BOLD));

        Canvas canvas = new Canvas(bitmap);
        float baseline = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);
        canvas.drawText(text, (canvas.getWidth() / 2) - 10, baseline, paint);

        return new BitmapDrawable(application.getResources(), bitmap).getBitmap();
    }

    /**
     * One marker per point of interest, with the drawable named by the POI type as its icon,
     * scaled to 28 by 35 dp and anchored at bottom center. Its z-index of 101 puts it above both
     * routes (4 and 5).
     */
    public void showPoisOnMap(List<PointOfInterest> pointsOfInterest) {
        if (getActivity() == null) {
            return;
        }
        NavigationMapController mapController = (NavigationMapController) getActivity().presenter;

        List<MapMarker> markers = new ArrayList<>();
        for (PointOfInterest poi : pointsOfInterest) {
            MapMarker marker = new MapMarker();
            marker.setCoordinate(new GeoCoordinate(poi.getLatitude(), poi.getLongitude()));
            marker.setVisible(true);

            marker.setVisible(true);
            marker.setDraggable(false);
            marker.setZIndex(101);
            marker.setTitle(poi.getName());
            Image image = new Image();
            image.setBitmap(
                    Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(application.getResources(), application.getResources().getIdentifier(poi.getType(), "drawable", application.getPackageName())),
                            DisplayUtils.dpToPx(application, 28),
                            DisplayUtils.dpToPx(application, 35),
                            false
                    )
            );
            marker.setAnchorPoint(new PointF(mapController.dpToPx(28) / 2, mapController.dpToPx(35)));
            marker.setIcon(image);

            markers.add(marker);
        }
        mapController.showRouteMarkers(markers, true);
    }

    /**
     * Appends, and starts the head only when idle. Example: with an empty queue, A is added and
     * started; B, added while A runs, waits until processNext removes A.
     */
    public void enqueue(RouteRequest routeRequest) {
        pendingRequests.add(routeRequest);
        if(pendingRequests.size() > 0 && !busy){
            processRequest(pendingRequests.get(0));
        }
    }

    /**
     * Inserts a via at a position chosen from the remaining route. It goes first (index 0) when
     * there is no valid position, no navigation route geometry, or no matching waypoint.
     */
    public void insertViaPoint(final RoutePoint via) {
        GeoCoordinate gcVia = new GeoCoordinate(via.getLat(), via.getLon());
        GeoPosition bestPosition = ((NavigationMapController)getActivity().presenter).getBestPosition();
        GeoCoordinate gc = bestPosition != null ? bestPosition.getCoordinate() : null;
        int index = 0;

        if (gc != null && gc.isValid()) {
            if (traveledRoute != null && traveledRoute.getRoute() != null && traveledRoute.getRoute().getRouteGeometry() != null) {
                Route currentRoute = traveledRoute.getRoute();

                // zoek het routepunt dat het dichtst bij de via ligt en daarna het eerste waypoint dat de route nog passeert

                int startManeuver = preferences.getLastManeuverIndex().get();
                startManeuver = Math.max(startManeuver, 0);

                // Same remaining-geometry build as in trimPassedWaypoints, cut at the current
                // position.
                List<GeoCoordinate> geoCoordinates = new ArrayList<>();
                List<Maneuver> maneuvers = currentRoute.getManeuvers();
                for (int i = startManeuver; i < maneuvers.size(); i++) {
                    List<GeoCoordinate> maneuverCoordinates = maneuvers.get(i).getManeuverGeometry();
                    if (maneuverCoordinates.isEmpty()) {
                        continue;
                    }
                    if (i == startManeuver) {
                        GeoPolyline geoPolyline = new GeoPolyline(maneuverCoordinates);
                        for (int j = geoPolyline.getNearestIndex(gc); j < maneuverCoordinates.size(); j++) {
                            geoCoordinates.add(maneuverCoordinates.get(j));
                        }
                    } else {
                        geoCoordinates.addAll(maneuverCoordinates);
                    }
                }

                // Finds the remaining-geometry point nearest the via. ltdIndex stays -1 for empty
                // geometry, and then no segment is tested.
                GeoCoordinate ltdgc = null;
                int ltdIndex = -1;
                for (int j = 0; j < geoCoordinates.size(); j++) {
                    GeoCoordinate gcj = geoCoordinates.get(j);
                    if (ltdgc == null || gcj.distanceTo(gcVia) < ltdgc.distanceTo(gcVia)) {
                        ltdgc = gcj;
                        ltdIndex = j;
                    }
                }


                // The via goes before the first waypoint found on a segment after that point. A
                // waypoint matches through its navigable, original or road-matched position, using
                // the same distance rule as trimPassedWaypoints.
                boolean wpFound = false;
                for (int i = 0; i < waypoints.size(); i++) {
                    RouteWaypoint rw = waypoints.get(i);
                    for (int j = ltdIndex + 1; j < geoCoordinates.size(); j++) {
                        // Once a match is found, later waypoints skip their segment loops, so the
                        // first match wins.
                        if (wpFound) {
                            break;
                        }
                        List<GeoCoordinate> gcl = new ArrayList<>();
                        gcl.add(geoCoordinates.get(j - 1));
                        gcl.add(geoCoordinates.get(j));
                        GeoPolyline gpl = new GeoPolyline(gcl);
                        if ((rw.getNavigablePosition().distanceTo(gpl.getNearest(rw.getNavigablePosition())) < Math.max(gpl.length(), 10))
                                || (rw.getOriginalPosition().distanceTo(gpl.getNearest(rw.getOriginalPosition())) < Math.max(gpl.length(), 10))
                                || (rw.getRoadInfo() != null && rw.getRoadInfo().getMatchedCoordinate().distanceTo(gpl.getNearest(rw.getRoadInfo().getMatchedCoordinate())) < Math.max(gpl.length(), 10))) {

                            // A matched waypoint within 50 m of the position counts as reached, so
                            // the via goes after it.
                            if (rw.getNavigablePosition().distanceTo(gc) < 50
                                    || rw.getOriginalPosition().distanceTo(gc) < 50
                                    || (rw.getRoadInfo() != null && rw.getRoadInfo().getMatchedCoordinate().distanceTo(gc) < 50)) {
                                index = i + 1;
                            } else {
                                index = i;
                            }
                            wpFound = true;
                            break;
                        }
                    }
                }
            }
        }

        // Using the same index in both lists keeps them aligned.
        routePoints.add(index, via);
        waypoints.add(index, new RouteWaypoint(gcVia));
    }

    /**
     * A stopover of the navigation route is behind: the first remaining route point is handed to
     * the activity as reached.
     */
    public void advanceStopover() {
        if (getActivity() != null && !routePoints.isEmpty()) {
            getActivity().onRoutePointReached(routePoints.get(0));
        }
    }

    /**
     * Once the destination is reached the route is left as it is until navigation stops.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * A route can be asked for while the route is editable and there is a point to go to.
     */
    public boolean canRoute() {
        return editable && !routePoints.isEmpty();
    }

    /**
     * Travel times can be compared only for a navigation route that still has waypoints ahead and
     * while no calculation runs.
     */
    public boolean canCompareRoutes() {
        return traveledRoute != null && !waypoints.isEmpty() && !busy;
    }

    /**
     * While navigating only the navigation route stays on the map; the planned route comes back
     * with showRouteOnMap once navigation stops.
     */
    public void updateRouteLayer() {
        if (getActivity() != null && traveledRoute != null
                && getActivity().navigationController.getState() != NavigationController.ControllerState.STOPPED) {
            removeRoute();
        }
    }
}
