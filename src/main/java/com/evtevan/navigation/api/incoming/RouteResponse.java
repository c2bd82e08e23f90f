/*
 * Carries a fetched route: its ID from the "ID" key, a status, the encoded path from "path" and a
 * RouteWaypoint under "route". The waypoint and point-of-interest getters pass straight through to
 * that nested object.
 */
package com.evtevan.navigation.api.incoming;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.RouteWaypoint;
import com.evtevan.navigation.objects.Waypoint;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteResponse {

    @JsonProperty("ID")
    long routeID;

    @JsonProperty
    String status;

    @JsonProperty("path")
    String encodedPath;

    @JsonProperty
    RouteWaypoint route;

    public long getRouteID() {
        return routeID;
    }

    @JsonIgnore
    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEncodedPath() {
        return encodedPath;
    }

    public void setEncodedPath(String encodedPath) {
        this.encodedPath = encodedPath;
    }

    /**
     * Throws NullPointerException when the reply carried no "route" object; the same holds for
     * getWaypoints.
     */
    public List<PointOfInterest> getPointsOfInterest() {
        return route.getPointsOfIntrest();
    }

    public List<Waypoint> getWaypoints() {
        return route.getWaypoints();
    }

    public RouteWaypoint getRoute() {
        return route;
    }

    public void setRoute(RouteWaypoint route) {
        this.route = route;
    }
}
