// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): what to do at a point of a route. The
// stand-in's routes have one maneuver per waypoint: the start, a stopover at each middle waypoint and
// the end; the turn is the change of heading between the straight legs.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public class Maneuver {
    public enum Action { UNDEFINED, STOPOVER, END }

    public enum Icon {
        UNDEFINED, START, GO_STRAIGHT, UTURN_RIGHT, UTURN_LEFT, KEEP_RIGHT, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT,
        KEEP_MIDDLE, KEEP_LEFT, LIGHT_LEFT, QUITE_LEFT, HEAVY_LEFT, ENTER_HIGHWAY_RIGHT_LANE, ENTER_HIGHWAY_LEFT_LANE,
        LEAVE_HIGHWAY_RIGHT_LANE, LEAVE_HIGHWAY_LEFT_LANE, HIGHWAY_KEEP_RIGHT, HIGHWAY_KEEP_LEFT,
        ROUNDABOUT_1, ROUNDABOUT_2, ROUNDABOUT_3, ROUNDABOUT_4, ROUNDABOUT_5, ROUNDABOUT_6, ROUNDABOUT_7, ROUNDABOUT_8,
        ROUNDABOUT_9, ROUNDABOUT_10, ROUNDABOUT_11, ROUNDABOUT_12, ROUNDABOUT_1_LH, ROUNDABOUT_2_LH, ROUNDABOUT_3_LH,
        ROUNDABOUT_4_LH, ROUNDABOUT_5_LH, ROUNDABOUT_6_LH, ROUNDABOUT_7_LH, ROUNDABOUT_8_LH, ROUNDABOUT_9_LH,
        ROUNDABOUT_10_LH, ROUNDABOUT_11_LH, ROUNDABOUT_12_LH, END, FERRY
    }

    public enum Turn {
        UNDEFINED, NO_TURN, KEEP_MIDDLE, KEEP_RIGHT, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT, KEEP_LEFT, LIGHT_LEFT,
        QUITE_LEFT, HEAVY_LEFT, RETURN, ROUNDABOUT_1, ROUNDABOUT_2, ROUNDABOUT_3, ROUNDABOUT_4, ROUNDABOUT_5,
        ROUNDABOUT_6, ROUNDABOUT_7, ROUNDABOUT_8, ROUNDABOUT_9, ROUNDABOUT_10, ROUNDABOUT_11, ROUNDABOUT_12
    }

    private final Action action;
    private final Icon icon;
    private final Turn turn;
    private final int angle;
    private final GeoCoordinate coordinate;
    private final int distanceFromStart;
    private final int distanceFromPreviousManeuver;
    private final List<GeoCoordinate> geometry;
    private final List<RouteElement> routeElements;

    Maneuver(Action action, Icon icon, Turn turn, int angle, GeoCoordinate coordinate, int distanceFromStart,
             int distanceFromPreviousManeuver, List<GeoCoordinate> geometry, List<RouteElement> routeElements) {
        this.action = action;
        this.icon = icon;
        this.turn = turn;
        this.angle = angle;
        this.coordinate = coordinate;
        this.distanceFromStart = distanceFromStart;
        this.distanceFromPreviousManeuver = distanceFromPreviousManeuver;
        this.geometry = new ArrayList<>(geometry);
        this.routeElements = new ArrayList<>(routeElements);
    }

    /** A new handle on the same maneuver: the SDK hands out a new Maneuver object on every call. */
    Maneuver(Maneuver m) {
        this(m.action, m.icon, m.turn, m.angle, m.coordinate, m.distanceFromStart, m.distanceFromPreviousManeuver,
                m.geometry, m.routeElements);
    }

    /** Turn for a change of heading in degrees (-180..180, positive to the right). */
    static Turn turnFor(double change) {
        double a = Math.abs(change);
        boolean right = change > 0;
        if (a < 10) return Turn.NO_TURN;
        if (a < 45) return right ? Turn.LIGHT_RIGHT : Turn.LIGHT_LEFT;
        if (a < 120) return right ? Turn.QUITE_RIGHT : Turn.QUITE_LEFT;
        if (a < 170) return right ? Turn.HEAVY_RIGHT : Turn.HEAVY_LEFT;
        return Turn.RETURN;
    }

    static Icon iconFor(double change) {
        switch (turnFor(change)) {
            case NO_TURN: return Icon.GO_STRAIGHT;
            case LIGHT_RIGHT: return Icon.LIGHT_RIGHT;
            case QUITE_RIGHT: return Icon.QUITE_RIGHT;
            case HEAVY_RIGHT: return Icon.HEAVY_RIGHT;
            case LIGHT_LEFT: return Icon.LIGHT_LEFT;
            case QUITE_LEFT: return Icon.QUITE_LEFT;
            case HEAVY_LEFT: return Icon.HEAVY_LEFT;
            default: return change > 0 ? Icon.UTURN_RIGHT : Icon.UTURN_LEFT;
        }
    }

    public Action getAction() {
        return action;
    }

    public Icon getIcon() {
        return icon;
    }

    public Turn getTurn() {
        return turn;
    }

    /** Heading in degrees of the leg that leaves this maneuver (of the arriving leg at the end). */
    public int getAngle() {
        return angle;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    /** Metres along the route from its start. */
    public int getDistanceFromStart() {
        return distanceFromStart;
    }

    public int getDistanceFromPreviousManeuver() {
        return distanceFromPreviousManeuver;
    }

    /** The line from this maneuver to the next one. */
    public List<GeoCoordinate> getManeuverGeometry() {
        return new ArrayList<>(geometry);
    }

    public List<RouteElement> getRouteElements() {
        return new ArrayList<>(routeElements);
    }

    /** The stand-in has no road names; these are empty. */
    public String getRoadName() {
        return "";
    }

    public String getRoadNumber() {
        return "";
    }

    public String getNextRoadName() {
        return "";
    }

    public String getNextRoadNumber() {
        return "";
    }

    /** Null: no signs without road data. */
    public Signpost getSignpost() {
        return null;
    }

    @Override
    public String toString() {
        return "Maneuver(" + action + ", " + turn + ", " + coordinate + ", " + distanceFromStart + " m)";
    }
}
