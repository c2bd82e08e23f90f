// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): what a route is calculated for.
package com.here.android.mpa.routing;

/**
 * Holds routing options behind chainable setters, defaulting to car and fastest; only transport
 * mode (package-private) and start direction can be read back, and the rest show only in toString.
 */
public class RouteOptions {
    public enum TransportMode { CAR, PEDESTRIAN, BICYCLE }

    public enum Type { FASTEST }

    /** Start direction value meaning "any direction". */
    private static final int START_DIRECTION_ANY = 65535;

    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    private boolean highwaysAllowed = true;
    private boolean tollRoadsAllowed = true;
    private boolean ferriesAllowed = true;
    private boolean tunnelsAllowed = true;
    private boolean dirtRoadsAllowed = true;
    private int startDirection = START_DIRECTION_ANY;

    public RouteOptions() {
    }

    public RouteOptions setTransportMode(TransportMode mode) {
        transportMode = mode;
        return this;
    }

    TransportMode getTransportMode() {
        return transportMode;
    }

    public RouteOptions setRouteType(Type type) {
        routeType = type;
        return this;
    }

    public RouteOptions setHighwaysAllowed(boolean allowed) {
        highwaysAllowed = allowed;
        return this;
    }

    public RouteOptions setTollRoadsAllowed(boolean allowed) {
        tollRoadsAllowed = allowed;
        return this;
    }

    public RouteOptions setFerriesAllowed(boolean allowed) {
        ferriesAllowed = allowed;
        return this;
    }

    public RouteOptions setTunnelsAllowed(boolean allowed) {
        tunnelsAllowed = allowed;
        return this;
    }

    public RouteOptions setDirtRoadsAllowed(boolean allowed) {
        dirtRoadsAllowed = allowed;
        return this;
    }

    /** Heading in degrees the route should leave the start in, or START_DIRECTION_ANY. */
    public RouteOptions setStartDirection(int heading) {
        startDirection = heading;
        return this;
    }

    public int getStartDirection() {
        return startDirection;
    }

    @Override
    public String toString() {
        return "RouteOptions(" + transportMode + ", " + routeType + ", highways=" + highwaysAllowed + ", tollRoads=" + tollRoadsAllowed
                + ", ferries=" + ferriesAllowed + ", tunnels=" + tunnelsAllowed + ", dirtRoads=" + dirtRoadsAllowed
                + ", startDirection=" + startDirection + ")";
    }
}
