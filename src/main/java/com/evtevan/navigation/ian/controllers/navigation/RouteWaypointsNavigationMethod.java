/*
 * Navigation mode that follows a stored route identified by ID, loading the route, its waypoints
 * and, for routes with a server ID, points of interest from RouteDatabase in setupMethod.
 * setupMapView calls setupMethod first if the flag is unset, so the waypoints exist before
 * getRoutePoints turns them into numbered route points. After the view loads, it adds markers for
 * waypoints not already on the map, using the route manager's icon from the start location's index
 * onward and a shared default icon before it, then zooms to fit all waypoints. JSON stores the ID
 * and start location along with the base fields, while the Parcel adds only the ID; the data
 * loaded from the database is reloaded by setupMethod.
 */
package com.evtevan.navigation.ian.controllers.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.NavigationActivity;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartBeginningOfRoute;
import com.evtevan.navigation.ian.controllers.navigation.routewaypoints.NavigationStartLocation;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.Waypoint;
import com.evtevan.navigation.util.RouteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RouteWaypointsNavigationMethod extends NavigationMethod {

    private static final String TAG = "WaypointsNavigation";

    /**
     * Created in setupMethod from the given context; isSetup reports false while it is null.
     */
    @JsonIgnore
    RouteDatabase database;

    /**
     * Looked up by ID in setupMethod; stays null if the database has no such route.
     */
    @JsonIgnore
    Route route;
    @JsonIgnore
    public List<PointOfInterest> pointsOfInterest = new ArrayList<>();
    @JsonIgnore
    public List<Waypoint> waypoints;

    /**
     * Defaults to starting at the beginning of the route; its index decides which waypoints get
     * the route manager's icon.
     */
    @JsonProperty
    NavigationStartLocation startLocation = new NavigationStartBeginningOfRoute();

    /**
     * Decoded at most once and shared by every marker placed before the start index.
     */
    @JsonIgnore
    private Bitmap defaultWaypointMarker = null;

    private Bitmap getDefaultWaypointMarker(NavigationActivity activity) {
        // On the first call, decodes the waypoint drawable and scales it to 10 dp square using the
        // activity's map controller; later calls return the cached bitmap.
        if (defaultWaypointMarker == null) {
            NavigationMapController mapController = ((NavigationMapController) activity.presenter);
            defaultWaypointMarker = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.waypoint), mapController.dpToPx(10), mapController.dpToPx(10), false);
        }
        return defaultWaypointMarker;
    }

    @JsonProperty
    final int ID;

    @Override
    public List<PointOfInterest> getPointsOfInterest() {
        return pointsOfInterest;
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteID() {
        return ID;
    }

    @Override
    public List<RoutePoint> getRoutePoints() {
        // Builds a new list on each call; the pre-increment numbers the points from 1, so three
        // waypoints become points 1, 2 and 3 in list order, each carrying the waypoint's colour,
        // note and getIsViaPunt value.
        List<RoutePoint> routePoints = new ArrayList<>();
        int i = 0;
        for (Waypoint w : waypoints) {
            RoutePoint r = new RoutePoint(
                    w.getLatitude(),
                    w.getLongitude(),
                    RoutePoint.Type.ROUTEWAYPOINT,
                    w.getColor(),
                    ++i,
                    w.getNote(),
                    w.getIsViaPunt());
            // The name is set afterwards because the RoutePoint constructor used here takes no
            // name.
            r.setName(w.getName());
            routePoints.add(r);
        }
        return routePoints;
    }

    public NavigationStartLocation getStartLocation() {
        return startLocation;
    }

    public boolean hasNoNodes() {
        return waypoints.size() == 0;
    }

    @Override
    public boolean isSetup() {
        // Stricter than the base check: when the route is missing from the database, route stays
        // null, so this is false even after setupMethod has set the flag.
        return (database != null && route != null && setup);
    }

    public boolean isSingleNoded() {
        return waypoints.size() == 1;
    }

    public void setStartLocation(NavigationStartLocation startLocation) {
        // Always issues a new route version, even when the same start location is set again.
        this.newRouteVersion();
        this.startLocation = startLocation;
    }

    @Override
    public List<RoutePoint> setupMapView(NavigationPresenter presenter) {
        // Loads the route on first use, so waypoints is filled before getRoutePoints reads it.
        if (!setup) {
            setupMethod(presenter.activity);
        }

        // Computed once and shared with the listener, which reads it by the same index as
        // waypoints, so both lists must have the same length.
        List<RoutePoint> routePoints = getRoutePoints();

        presenter.whenViewLoaded(() -> {
            // Add markers
            NavigationMapController mapController = (NavigationMapController) presenter.activity.presenter;

            List<MapMarker> waypointsMarkers = new ArrayList<>();

            // Incremented on every pass, including passes that skip an existing marker, so it
            // always equals wayPointIndex.
            int index = 0;
            for (int wayPointIndex = 0; wayPointIndex < waypoints.size(); wayPointIndex ++) {
                Waypoint waypoint = waypoints.get(wayPointIndex);
                RoutePoint r = routePoints.get(wayPointIndex);

                MapMarker mapWaypointMarker = null;
                GeoCoordinate waypointPos = new GeoCoordinate(waypoint.getLatitude(), waypoint.getLongitude());

                boolean exists = false;
                // Only markers already held by the controller are checked; markers built earlier
                // in this loop are not added to that list until after the loop.
                for (int markerI = 0; markerI < mapController.getRouteMarkers().size(); markerI ++) {
                    if (mapController.getRouteMarkers().get(markerI).getCoordinate().equals(waypointPos)) {
                        exists = true;
                    }
                }

                if (!exists) {
                    MapMarker waypointMarker = new MapMarker();
                    waypointMarker.setCoordinate(waypointPos);
                    waypointMarker.setVisible(true);

                    waypointMarker.setDraggable(false);
                    waypointMarker.setZIndex(100);
                    waypointMarker.setTitle(waypoint.getName());
                    waypointMarker.setDescription(waypoint.getNote());

                    Image waypointIcon = new Image();
                    // Example: with a start index of 2, waypoints 0 and 1 get the plain default
                    // icon, and waypoints from index 2 on get the route manager's icon for their
                    // route point and index.
                    if (index >= this.startLocation.getIndex()) {
                        waypointIcon.setBitmap(presenter.activity.routeManager.getWaypointIcon(r, index));
                    } else {
                        waypointIcon.setBitmap(getDefaultWaypointMarker(presenter.activity));
                    }
                    waypointMarker.setIcon(waypointIcon);
                    mapWaypointMarker = waypointMarker;
                }


                if (mapWaypointMarker != null) {
                    waypointsMarkers.add(mapWaypointMarker);
                }
                index++;
            }

            // New markers are appended to the controller's list in one batch and shown with a
            // single call.
            if (waypointsMarkers.size() > 0) {
                List<MapMarker> markers = mapController.getRouteMarkers();
                markers.addAll(waypointsMarkers);
                mapController.showRouteMarkers(markers, false);
            }

            // The camera fits a bounding box around every waypoint, including those whose marker
            // already existed.
            if (waypoints.size() > 0) {
                List<GeoCoordinate> geoCoords = new ArrayList<GeoCoordinate>();
                for (Waypoint waypoint : waypoints) {
                    geoCoords.add(new GeoCoordinate(waypoint.getLatitude(), waypoint.getLongitude()));
                }
                if (geoCoords.size() > 0) {
                    GeoBoundingBox box = GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geoCoords);
                    mapController.map.zoomTo(box, Map.Animation.LINEAR, -1.0F);
                }
            }


        });
        return routePoints;
    }

    @Override
    public void setupMethod(Context context) {
        // Each call creates a new RouteDatabase and reloads the route and its waypoints by ID.
        this.database = new RouteDatabase(context);
        this.route = database.getRouteById(ID);
        this.waypoints = database.getWaypointsByRouteId(ID);
        // pointsOfInterest is assigned only when the route has a server ID. Otherwise it keeps its
        // previous value, which is empty on a fresh instance.
        if (this.route != null) {
            if (this.route.getServerID() != null) {
                this.pointsOfInterest = database.getPointsOfInterestByRouteId(this.route.getServerID());
            }
            // The avoid options come from the route's stored preferences; each setter changes
            // routeVersion only when the value differs.
            setAvoidHighways(this.route.getPrefs().getAvoid().getAvoidHighways());
            setAvoidTollroads(this.route.getPrefs().getAvoid().getAvoidTollroads());
            setAvoidDirtRoads(this.route.getPrefs().getAvoid().getAvoidDirtRoads());
            setAvoidTunnels(this.route.getPrefs().getAvoid().getAvoidTunnels());
            setAvoidFerries(this.route.getPrefs().getAvoid().getAvoidFerries());
        } else {
            // When the route is missing, a NavigationActivity that is not finishing is sent back
            // to selection with the argument 5; the flag below is still set, but isSetup stays
            // false because route is null.
            if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                if (context instanceof NavigationActivity) {
                    ((NavigationActivity) context).exitToSelection(5);
                }
            }
        }
        setup = true;
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public RouteWaypointsNavigationMethod createFromParcel(Parcel in) {
            return new RouteWaypointsNavigationMethod(in);
        }

        public RouteWaypointsNavigationMethod[] newArray(int size) {
            return new RouteWaypointsNavigationMethod[size];
        }
    };

    @JsonCreator
    public RouteWaypointsNavigationMethod(@JsonProperty("name") String name, @JsonProperty("ID") int ID, @JsonProperty("mode") Route.Mode mode) {
        super(name, mode);
        this.ID = ID;
        // Switches traffic-aware routing off after the superclass turned it on; assigning the
        // field directly leaves routeVersion unchanged.
        this.trafficAwareRouting = false;
    }

    public RouteWaypointsNavigationMethod(Parcel in) {
        super(in);
        // The ID is read as the string written after the base fields; startLocation is not in the
        // parcel, so a restored instance keeps the beginning-of-route default.
        this.ID = Integer.parseInt(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The ID is written as a string, and the Parcel constructor parses it back with
        // Integer.parseInt.
        dest.writeString(String.valueOf(this.ID));
    }
}
