// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a calculated route. The stand-in's
// routes run in straight great-circle legs through the waypoints in order; travel time comes from one
// speed per transport mode.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a route from its waypoints: each pair of consecutive navigable positions becomes one leg,
 * cut into ceil(length / 1000 m) equal fractions (at least one) and joined into the shared
 * geometry without repeating the joint point. One maneuver is made per waypoint, its turn taken
 * from the heading change folded into -180..180 (in 350, out 10 gives 20, a light right). Travel
 * time is leg length over a fixed speed per transport mode. Serialization writes a format tag, the
 * mode name and the original waypoint coordinates; deserialization rebuilds through the
 * constructor, and both post their callback to the main looper.
 */
public class Route {
    public enum TrafficPenaltyMode { DISABLED, OPTIMAL }

    public enum SerializerError { NONE, INVALID_ROUTE, INVALID_DATA }

    /** Sub-leg index meaning the whole route. */
    public static final int WHOLE_ROUTE = 268435455;

    public interface SerializationCallback {
        void onSerializationComplete(SerializationResult result);
    }

    public interface DeserializationCallback {
        void onDeserializationComplete(DeserializationResult result);
    }

    public static class SerializationResult {
        public final byte[] data;
        public final SerializerError error;

        SerializationResult(byte[] data, SerializerError error) {
            this.data = data;
            this.error = error;
        }
    }

    public static class DeserializationResult {
        public final Route route;
        public final SerializerError error;

        DeserializationResult(Route route, SerializerError error) {
            this.route = route;
            this.error = error;
        }
    }

    /** Legs are drawn with a point at least every this many metres. */
    private static final double POINT_SPACING = 1000;
    private static final int FORMAT = 1;

    private final List<RouteWaypoint> waypoints;
    private final RouteOptions.TransportMode transportMode;
    private final List<GeoCoordinate> geometry = new ArrayList<>();
    private final List<Double> legLengths = new ArrayList<>();
    private final List<Maneuver> maneuvers = new ArrayList<>();
    private final List<RouteElement> elements = new ArrayList<>();

    Route(List<RouteWaypoint> waypoints, RouteOptions.TransportMode transportMode) {
        this.waypoints = new ArrayList<>(waypoints);
        this.transportMode = transportMode;
        List<List<GeoCoordinate>> legs = new ArrayList<>();
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            GeoCoordinate a = waypoints.get(i).getNavigablePosition(), b = waypoints.get(i + 1).getNavigablePosition();
            double length = a.distanceTo(b);
            int steps = Math.max(1, (int) Math.ceil(length / POINT_SPACING));
            List<GeoCoordinate> leg = new ArrayList<>();
            for (int s = 0; s <= steps; s++) {
                leg.add(s == 0 ? a : s == steps ? b : GeoMath.interpolate(a, b, s / (double) steps));
            }
            legs.add(leg);
            legLengths.add(length);
            elements.add(new RouteElement());
            geometry.addAll(i == 0 ? leg : leg.subList(1, leg.size()));
        }
        double fromStart = 0;
        for (int i = 0; i < waypoints.size(); i++) {
            GeoCoordinate at = waypoints.get(i).getNavigablePosition();
            boolean first = i == 0, last = i == waypoints.size() - 1;
            double in = first ? 0 : GeoMath.bearing(waypoints.get(i - 1).getNavigablePosition(), at);
            double out = last ? in : GeoMath.bearing(at, waypoints.get(i + 1).getNavigablePosition());
            double change = ((out - in) % 360 + 540) % 360 - 180;
            Maneuver.Action action = first ? Maneuver.Action.UNDEFINED : last ? Maneuver.Action.END : Maneuver.Action.STOPOVER;
            Maneuver.Icon icon = first ? Maneuver.Icon.START : last ? Maneuver.Icon.UNDEFINED : Maneuver.iconFor(change);
            Maneuver.Turn turn = first || last ? Maneuver.Turn.UNDEFINED : Maneuver.turnFor(change);
            double previous = first ? 0 : legLengths.get(i - 1);
            fromStart += previous;
            List<GeoCoordinate> legGeometry = last ? singleton(at) : legs.get(i);
            List<RouteElement> legElements = last ? new ArrayList<RouteElement>() : elements.subList(i, i + 1);
            maneuvers.add(new Maneuver(action, icon, turn, (int) Math.round(out), at, (int) Math.round(fromStart),
                    (int) Math.round(previous), legGeometry, legElements));
        }
    }

    private static List<GeoCoordinate> singleton(GeoCoordinate c) {
        List<GeoCoordinate> list = new ArrayList<>();
        list.add(c);
        return list;
    }

    /** Travel speed in metres per second for a transport mode. */
    static double speedOf(RouteOptions.TransportMode mode) {
        switch (mode) {
            case PEDESTRIAN:
                return 5 / 3.6;
            case BICYCLE:
                return 15 / 3.6;
            default:
                return 50 / 3.6;
        }
    }

    /** Metres. */
    public int getLength() {
        double total = 0;
        for (double length : legLengths) {
            total += length;
        }
        return (int) Math.round(total);
    }

    public int getSublegCount() {
        return legLengths.size();
    }

    /** Travel time of one sub-leg, or of the whole route for WHOLE_ROUTE or any index past the last. */
    public RouteTta getTtaExcludingTraffic(int subleg) {
        double metres = subleg >= 0 && subleg < legLengths.size() ? legLengths.get(subleg) : getLength();
        return new RouteTta((int) Math.round(metres / speedOf(transportMode)));
    }

    /** The stand-in has no traffic, so this equals the time without traffic. */
    public RouteTta getTtaIncludingTraffic(int subleg) {
        return getTtaExcludingTraffic(subleg);
    }

    /** New Maneuver objects on every call, as the SDK gives. */
    public List<Maneuver> getManeuvers() {
        List<Maneuver> handles = new ArrayList<>();
        for (Maneuver m : maneuvers) {
            handles.add(new Maneuver(m));
        }
        return handles;
    }

    public RouteElements getRouteElements() {
        return new RouteElements(elements);
    }

    public List<GeoCoordinate> getRouteGeometry() {
        return new ArrayList<>(geometry);
    }

    public List<RouteWaypoint> getRouteWaypoints() {
        return new ArrayList<>(waypoints);
    }

    public GeoBoundingBox getBoundingBox() {
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(geometry);
    }

    /** Writes the transport mode and waypoints; the callback runs on the main looper. */
    public static void serializeAsync(final Route route, final SerializationCallback callback) {
        SerializationResult result;
        if (route == null) {
            result = new SerializationResult(null, SerializerError.INVALID_ROUTE);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(FORMAT);
                out.writeUTF(route.transportMode.name());
                out.writeInt(route.waypoints.size());
                for (RouteWaypoint w : route.waypoints) {
                    out.writeDouble(w.getOriginalPosition().getLatitude());
                    out.writeDouble(w.getOriginalPosition().getLongitude());
                }
                out.flush();
                result = new SerializationResult(bytes.toByteArray(), SerializerError.NONE);
            } catch (IOException e) {
                result = new SerializationResult(null, SerializerError.INVALID_ROUTE);
            }
        }
        final SerializationResult done = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSerializationComplete(done);
            }
        });
    }

    /** Rebuilds a route written by serializeAsync; the callback runs on the main looper. */
    public static void deserializeAsync(byte[] data, final DeserializationCallback callback) {
        DeserializationResult result;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != FORMAT) {
                throw new IOException("unknown format");
            }
            RouteOptions.TransportMode mode = RouteOptions.TransportMode.valueOf(in.readUTF());
            int count = in.readInt();
            if (count < 2 || count > 100000) {
                throw new IOException("bad waypoint count " + count);
            }
            List<RouteWaypoint> waypoints = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                waypoints.add(new RouteWaypoint(new GeoCoordinate(in.readDouble(), in.readDouble())));
            }
            result = new DeserializationResult(new Route(waypoints, mode), SerializerError.NONE);
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            result = new DeserializationResult(null, SerializerError.INVALID_DATA);
        }
        final DeserializationResult done = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDeserializationComplete(done);
            }
        });
    }

    @Override
    public String toString() {
        return "Route(" + transportMode + ", " + waypoints.size() + " waypoints, " + getLength() + " m)";
    }
}
