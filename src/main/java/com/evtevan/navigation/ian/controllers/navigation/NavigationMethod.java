/*
 * Base type for navigation modes, holding the name, travel mode and routing options they share.
 * Subclasses supply the route points, points of interest and one-time loading in setupMethod,
 * which sets the setup flag in each shown subclass. Each option setter replaces routeVersion with
 * a fresh random UUID only when its value actually changes, so a stored UUID that no longer
 * matches shows that the options changed; setName and the direct setters for routeVersion and
 * setup never do this. The options are stored through Jackson annotations and written to a Parcel
 * in a fixed order that subclass constructors and writeToParcel extend.
 */
package com.evtevan.navigation.ian.controllers.navigation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.ian.gpx.RoutePoint;
import com.evtevan.navigation.ian.presenter.NavigationPresenter;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;

import java.util.List;
import java.util.UUID;

public abstract class NavigationMethod implements Parcelable {
    @JsonProperty
    String name;
    @JsonProperty
    Route.Mode mode;

    @JsonProperty
    boolean avoidHighways;
    @JsonProperty
    boolean avoidTollroads;
    @JsonProperty
    boolean avoidDirtRoads;
    @JsonProperty
    boolean avoidTunnels;
    @JsonProperty
    boolean avoidFerries;
    @JsonProperty
    boolean trafficAwareRouting;

    /**
     * Excluded from JSON and from the Parcel, so each newly built or restored instance starts with
     * its own random version.
     */
    @JsonIgnore
    UUID routeVersion = UUID.randomUUID();

    /**
     * Also excluded from JSON and the Parcel, so a restored instance reports not set up until
     * setupMethod sets the flag again.
     */
    @JsonIgnore
    boolean setup = false;

    /**
     * Private, so subclasses must supply a name and mode or a Parcel.
     */
    private NavigationMethod() {

    }

    /**
     * Constructors assign the fields directly and never change routeVersion; only the setters do.
     */
    public NavigationMethod(String name, Route.Mode mode, boolean avoidHighways, boolean avoidTollroads, boolean avoidDirtRoads, boolean avoidTunnels, boolean avoidFerries, boolean trafficAwareRouting) {
        this.name = name;
        this.mode = mode;
        this.avoidHighways = avoidHighways;
        this.avoidTollroads = avoidTollroads;
        this.avoidDirtRoads = avoidDirtRoads;
        this.avoidTunnels = avoidTunnels;
        this.avoidFerries = avoidFerries;
        this.trafficAwareRouting = trafficAwareRouting;
    }

    public NavigationMethod(String name, Route.Mode mode, boolean avoidHighways, boolean avoidTollroads) {
        // Leaves dirt roads, tunnels and ferries unavoided and turns traffic-aware routing on.
        this(name, mode, avoidHighways, avoidTollroads, false, false, false, true);
    }

    public NavigationMethod(String name, Route.Mode mode) {
        this(name, mode, false, false, false, false, false, true);
    }

    public abstract void setupMethod(Context context);

    public abstract List<RoutePoint> setupMapView(NavigationPresenter presenter);

    public abstract List<RoutePoint> getRoutePoints();
    public abstract List<PointOfInterest> getPointsOfInterest();

    public boolean getAvoidDirtRoads() {
        return avoidDirtRoads;
    }

    public boolean getAvoidFerries() {
        return avoidFerries;
    }

    public boolean getAvoidHighways() {
        return avoidHighways;
    }

    public boolean getAvoidTollroads() {
        return avoidTollroads;
    }

    public boolean getAvoidTunnels() { return avoidTunnels; }

    public Route.Mode getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public UUID getRouteVersion() {
        return routeVersion;
    }

    public boolean isSetup() {
        return setup;
    }

    public boolean isTrafficAwareRouting() { return trafficAwareRouting; }

    /**
     * The version is a random UUID, not a counter, so two versions can only be compared for
     * equality, not ordered.
     */
    public void newRouteVersion() {
        routeVersion = UUID.randomUUID();
    }

    /**
     * Comparing first means setting the same value keeps the version; for example, calling
     * setAvoidFerries(true) twice from false changes the version once.
     */
    public void setAvoidDirtRoads(boolean avoidDirtRoads) {
        if (this.avoidDirtRoads != avoidDirtRoads) {
            newRouteVersion();
        }
        this.avoidDirtRoads = avoidDirtRoads;
    }

    public void setAvoidFerries(boolean avoidFerries) {
        if (this.avoidFerries != avoidFerries) {
            newRouteVersion();
        }
        this.avoidFerries = avoidFerries;
    }

    public void setAvoidHighways(boolean avoidHighways) {
        if (this.avoidHighways != avoidHighways) {
            newRouteVersion();
        }
        this.avoidHighways = avoidHighways;
    }

    public void setAvoidTollroads(boolean avoidTollroads) {
        if (this.avoidTollroads != avoidTollroads) {
            newRouteVersion();
        }
        this.avoidTollroads = avoidTollroads;
    }

    public void setAvoidTunnels(boolean avoidTunnels) {
        if (this.avoidTunnels != avoidTunnels) {
            newRouteVersion();
        }
        this.avoidTunnels = avoidTunnels;
    }

    public void setMode(Route.Mode mode) {
        // Reference comparison, which is identity for enum constants.
        if (this.mode != mode) {
            newRouteVersion();
        }
        this.mode = mode;
    }

    /**
     * Renaming leaves the route version unchanged.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setRouteVersion(UUID routeVersion) {
        this.routeVersion = routeVersion;
    }

    public void setSetup(boolean setup) {
        this.setup = setup;
    }

    public void setTrafficAwareRouting(boolean trafficAwareRouting) {
        if (this.trafficAwareRouting != trafficAwareRouting) {
            newRouteVersion();
        }
        this.trafficAwareRouting = trafficAwareRouting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fixed write order: name, mode ordinal, then the six flags as 1 or 0; the Parcel
        // constructor reads in the same order, and subclasses append after it.
        dest.writeString(this.name);
        // mode must be non-null here because its ordinal is written.
        dest.writeInt(this.mode.ordinal());
        dest.writeInt(this.avoidHighways ? 1 : 0);
        dest.writeInt(this.avoidTollroads ? 1 : 0);
        dest.writeInt(this.avoidDirtRoads ? 1 : 0);
        dest.writeInt(this.avoidTunnels ? 1 : 0);
        dest.writeInt(this.avoidFerries ? 1 : 0);
        dest.writeInt(this.trafficAwareRouting ? 1 : 0);
    }

    public NavigationMethod(Parcel in) {
        this.name = in.readString();
        // The mode is rebuilt by indexing Route.Mode.values() with the stored ordinal, and each
        // flag reads as true only when 1 was stored.
        this.mode = Route.Mode.values()[in.readInt()];
        this.avoidHighways = in.readInt() == 1;
        this.avoidTollroads = in.readInt() == 1;
        this.avoidDirtRoads = in.readInt() == 1;
        this.avoidTunnels = in.readInt() == 1;
        this.avoidFerries = in.readInt() == 1;
        this.trafficAwareRouting = in.readInt() == 1;
    }
}
