/*
 * Navigation mode with no destination, waypoints or points of interest: each list it returns is a
 * new empty list, and setupMethod only marks it as set up. Its constructors take just a name and
 * mode, or restore the base fields from a Parcel.
 */
package com.evtevan.navigation.ian.controllers.navigation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;

import java.util.ArrayList;
import java.util.List;

public class FreeRideNavigationMethod extends NavigationMethod {
    @Override
    public List<PointOfInterest> getPointsOfInterest() {
        return new ArrayList<>();
    }

    @Override
    public List<RoutePoint> getRoutePoints() {
        return new ArrayList<>();
    }

    @Override
    public List<RoutePoint> setupMapView(NavigationPresenter presenter) {
        // Does nothing on initial load
        return new ArrayList<RoutePoint>();
    }

    @Override
    public void setupMethod(Context context) {
        // There is nothing to load, so setup only sets the flag that isSetup reports.
        setup = true;
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public FreeRideNavigationMethod createFromParcel(Parcel in) {
            return new FreeRideNavigationMethod(in);
        }

        public FreeRideNavigationMethod[] newArray(int size) {
            return new FreeRideNavigationMethod[size];
        }
    };

    @JsonCreator
    public FreeRideNavigationMethod(@JsonProperty("name") String name, @JsonProperty("mode") Route.Mode mode) {
        // Superclass defaults apply: no avoid options and traffic-aware routing on.
        super(name, mode);
    }

    public FreeRideNavigationMethod(Parcel in) {
        // Reads only the base fields, since this mode writes nothing extra.
        super(in);
    }
}
