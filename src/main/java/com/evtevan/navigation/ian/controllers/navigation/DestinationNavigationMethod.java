/*
 * Navigation mode that routes to one stored destination point. setupMapView registers a listener
 * with the presenter and returns the route points at once, with the current location first when a
 * fix is known. After the view loads, the listener adds a destination marker unless a route marker
 * already sits on that coordinate, then centres the map there. The destination is stored by
 * Jackson through its annotated field and in a Parcel through writeToParcel, whose field order
 * must match the Parcel constructor. setupMethod has nothing to load and only sets the setup flag.
 */
package com.evtevan.navigation.ian.controllers.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapMarker;
import com.evtevan.navigation.R;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;

import java.util.ArrayList;
import java.util.List;

public class DestinationNavigationMethod extends NavigationMethod {

    public static final String TAG = "DestinationNavigation";

    /**
     * The single target of this mode; setupMapView and writeToParcel dereference it with no null
     * check.
     */
    @JsonProperty
    public RoutePoint destination;

    public RoutePoint getDestination() {
        return destination;
    }

    @Override
    public List<PointOfInterest> getPointsOfInterest() {
        // A single destination carries no points of interest, so each call returns a new empty
        // list.
        return new ArrayList<>();
    }

    @Override
    public List<RoutePoint> getRoutePoints() {
        // Holds only the destination, without the current location that setupMapView puts in front
        // of it.
        List<RoutePoint> l = new ArrayList<>();
        l.add(destination);
        return l;
    }

    @Override
    public List<RoutePoint> setupMapView(NavigationPresenter presenter) {
        Log.i(TAG, "Setup coordinate lat " + destination.getLat() + ", lon " + destination.getLon());

        // The marker and centring work runs later, once the view has loaded, while this method
        // goes on to return the route points straight away.
        presenter.whenViewLoaded(new NavigationPresenter.ViewLoadedListener() {
            @Override
            public void onViewLoaded() {
                // Add markers
                NavigationMapController mapController = (NavigationMapController) presenter.activity.presenter;

                MapMarker mapWaypointMarker = null;
                GeoCoordinate waypointPos = new GeoCoordinate(destination.getLat(), destination.getLon());

                // If any existing route marker has a coordinate equal to the destination, no
                // second marker is built, so calling setup again does not stack duplicate markers.
                boolean exists = false;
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
                    waypointMarker.setTitle(destination.getName());
                    waypointMarker.setDescription(destination.getNote());

                    Image waypointIcon = new Image();
                    // The destination icon is decoded from the drawable and scaled to 10 dp
                    // square, converted to pixels by the map controller; the false flag turns off
                    // bitmap filtering.
                    waypointIcon.setBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(presenter.activity.getResources(), R.drawable.waypoint_icon_destination), mapController.dpToPx(10), mapController.dpToPx(10), false));
                    waypointMarker.setIcon(waypointIcon);
                    mapWaypointMarker = waypointMarker;
                }

                if (mapWaypointMarker != null) {
                    // The new marker is appended to the list returned by getRouteMarkers, and that
                    // list is handed to showRouteMarkers.
                    List<MapMarker> markers = mapController.getRouteMarkers();

                    markers.add(mapWaypointMarker);
                    mapController.showRouteMarkers(markers, false);
                }

                // Centring also happens when the marker already existed.
                mapController.map.setCenter(waypointPos, Map.Animation.LINEAR);
            }
        });

        // An anonymous ArrayList subclass filled in its initializer block: with a location fix the
        // result is [current location, destination], and with no fix it is just [destination].
        return new ArrayList<RoutePoint>() {
            {
                Location location = presenter.activity.locationProvider.getLocation();
                if (location != null) {
                    // Put current location first
                    add(new RoutePoint(location.getLatitude(), location.getLongitude(), RoutePoint.Type.LOCATION));
                }
                add(destination);
            }
        };
    }

    @Override
    public void setupMethod(Context context) {
        // No data is needed, so setup only sets the flag that isSetup reports.
        setup = true;
    }

    /**
     * Parcelable factory; each parcel is read back through the Parcel constructor below.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DestinationNavigationMethod createFromParcel(Parcel in) {
            return new DestinationNavigationMethod(in);
        }

        public DestinationNavigationMethod[] newArray(int size) {
            return new DestinationNavigationMethod[size];
        }
    };

    @JsonCreator
    public DestinationNavigationMethod(@JsonProperty("name") String name, @JsonProperty("destination") RoutePoint destination, @JsonProperty("mode") Route.Mode mode, @JsonProperty("avoidHighways") Boolean avoidHighways, @JsonProperty("avoidTollroads") Boolean avoidTollroads, @JsonProperty("avoidDirtRoads") Boolean avoidDirtRoads, @JsonProperty("avoidFerries") Boolean avoidFerries, @JsonProperty("avoidTunnels") Boolean avoidTunnels) {
        // Every Boolean is unboxed by this call, so each must be non-null, and traffic-aware
        // routing is always switched on for this path.
        super(name, mode, avoidHighways, avoidTollroads, avoidDirtRoads, avoidTunnels, avoidFerries, true);
        this.destination = destination;
    }

    public DestinationNavigationMethod(String name, RoutePoint destination, Route.Mode mode) {
        // Takes the superclass defaults: no avoid options and traffic-aware routing on.
        super(name, mode);
        this.destination = destination;
    }

    public DestinationNavigationMethod(Parcel in) {
        super(in);
        // Reads the base fields first, then the destination in the order writeToParcel wrote them:
        // lat, lon, type ordinal, name, note; for example, a stored ordinal of 2 becomes
        // RoutePoint.Type.values()[2].
        this.destination = new RoutePoint(in.readDouble(), in.readDouble(),
                RoutePoint.Type.values()[in.readInt()],
                in.readString(),
                in.readString(),
                false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must mirror the Parcel constructor's read order, and the type is stored by its enum
        // ordinal.
        dest.writeDouble(this.destination.getLat());
        dest.writeDouble(this.destination.getLon());
        dest.writeInt(this.destination.getType().ordinal());
        dest.writeString(this.destination.getName());
        dest.writeString(this.destination.getNote());
    }
}
