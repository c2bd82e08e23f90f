package com.evtevan.navigation.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The "route" object of a route answer: its waypoints in order and its points of interest.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RouteWaypoint {

    @JsonProperty("waypoints")
    List<Waypoint> waypoints = new ArrayList<>();

    @JsonProperty("pointsOfInterest")
    List<PointOfInterest> pointsOfInterest = new ArrayList<>();

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public List<PointOfInterest> getPointsOfIntrest() {
        return pointsOfInterest;
    }
}
