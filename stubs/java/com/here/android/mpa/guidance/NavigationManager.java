// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): turn-by-turn guidance. It walks a
// route as positions arrive (from PositioningManager, or from its own simulation) and tells the
// listeners: positions, new instructions, stopovers, the end, and a reroute request when the position
// leaves the route. Distances, times and ETA come from the route and the position along it. There is
// no lane, junction-view, safety-spot or traffic data, so those listeners are never called.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoMath;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.WeakListeners;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteTta;
import com.here.android.mpa.routing.RouteWaypoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class NavigationManager {
    public enum Error { NONE, INVALID_PARAMETERS, INVALID_OPERATION }

    public enum NavigationMode { NONE, NAVIGATION, SIMULATION, TRACKING }

    public enum MapUpdateMode { NONE, ROADVIEW }

    public enum UnitSystem { METRIC, IMPERIAL, IMPERIAL_US }

    public enum RealisticViewMode { OFF, DAY, NIGHT }

    public enum AspectRatio { AR_3x5, AR_16x9 }

    public enum AudioEvent { MANEUVER, GPS, SPEED_LIMIT, VIBRATION }

    /** getEta's answer when there is no route to time. */
    public static final Date INVALID_ETA_DATE = new Date(0);

    public abstract static class NewInstructionEventListener {
        public void onNewInstructionEvent() {
        }
    }

    public abstract static class NavigationManagerEventListener {
        public void onEnded(NavigationMode mode) {
        }

        public void onStopoverReached(int index) {
        }
    }

    public abstract static class LaneInformationListener {
        public void onLaneInformation(List<LaneInformation> lanes, RoadElement roadElement) {
        }
    }

    public abstract static class PositionListener {
        public void onPositionUpdated(GeoPosition position) {
        }
    }

    public abstract static class RerouteListener {
        public void onRerouteBegin() {
        }
    }

    public abstract static class TrafficRerouteListener {
        public enum TrafficEnabledRoutingState { }

        public void onTrafficRerouteBegin(TrafficNotification notification) {
        }

        public void onTrafficRerouteFailed(TrafficNotification notification) {
        }

        public void onTrafficRerouteState(TrafficEnabledRoutingState state) {
        }

        public void onTrafficRerouted(RouteResult result) {
        }
    }

    public abstract static class AudioFeedbackListener {
        public void onAudioStart() {
        }

        public void onAudioEnd() {
        }
    }

    public abstract static class RealisticViewListener {
        public void onRealisticViewShow(AspectRatio ratio, Image junction, Image signpost) {
        }

        public void onRealisticViewNextManeuver(AspectRatio ratio, Image junction, Image signpost) {
        }

        public void onRealisticViewHide() {
        }
    }

    public abstract static class SafetySpotListener {
        public void onSafetySpot(SafetySpotNotification notification) {
        }
    }

    /** A position this far from the route (metres) asks for a reroute. */
    private static final double OFF_ROUTE = 50;
    /** A maneuver counts as reached this close (metres). */
    private static final double ARRIVAL = 20;
    private static final long SIMULATION_TICK = 1000;

    private static NavigationManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WeakListeners<NewInstructionEventListener> instructionListeners = new WeakListeners<>();
    private final WeakListeners<NavigationManagerEventListener> eventListeners = new WeakListeners<>();
    private final WeakListeners<PositionListener> positionListeners = new WeakListeners<>();
    private final WeakListeners<RerouteListener> rerouteListeners = new WeakListeners<>();
    private final WeakListeners<AudioFeedbackListener> audioListeners = new WeakListeners<>();

    private final AudioPlayer audioPlayer = new AudioPlayer(new AudioPlayer.Feedback() {
        @Override
        public void onAudioStart() {
            for (AudioFeedbackListener l : audioListeners.live()) {
                l.onAudioStart();
            }
        }

        @Override
        public void onAudioEnd() {
            for (AudioFeedbackListener l : audioListeners.live()) {
                l.onAudioEnd();
            }
        }
    });
    private final VoiceGuidanceOptions voiceGuidanceOptions = new VoiceGuidanceOptions();
    private EnumSet<AudioEvent> audioEvents = EnumSet.allOf(AudioEvent.class);
    private UnitSystem distanceUnit = UnitSystem.METRIC;
    private Map map;
    private MapUpdateMode mapUpdateMode = MapUpdateMode.NONE;

    private NavigationMode mode = NavigationMode.NONE;
    private boolean paused;
    private Route route;
    private List<GeoCoordinate> points;
    private double[] legStart;
    private List<Maneuver> maneuvers;
    private double along;
    private int nextManeuver;
    private int stopoversReached;
    private boolean rerouteRequested;
    private long simulationSpeed;
    private String lastPrompt;

    private final PositioningManager.OnPositionChangedListener devicePositions = new PositioningManager.OnPositionChangedListener() {
        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean isMapMatched) {
            if (mode == NavigationMode.NAVIGATION || mode == NavigationMode.TRACKING) {
                onPosition(position, false);
            }
        }

        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod method, PositioningManager.LocationStatus status) {
        }
    };

    private final Runnable simulationTick = new Runnable() {
        @Override
        public void run() {
            if (mode != NavigationMode.SIMULATION || paused) {
                return;
            }
            along = Math.min(along + simulationSpeed * SIMULATION_TICK / 1000.0, route.getLength());
            GeoPosition position = positionAt(along, simulationSpeed);
            PositioningManager.getInstance().update(PositioningManager.LocationMethod.GPS, position);
            onPosition(position, true);
            if (mode == NavigationMode.SIMULATION) {
                handler.postDelayed(this, SIMULATION_TICK);
            }
        }
    };

    private NavigationManager() {
        PositioningManager.getInstance().addListener(new WeakReference<>(devicePositions));
    }

    public static synchronized NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    // --- sessions

    public Error startNavigation(Route route) {
        if (route == null) {
            return Error.INVALID_PARAMETERS;
        }
        stop();
        mode = NavigationMode.NAVIGATION;
        load(route);
        GeoPosition current = PositioningManager.getInstance().getPosition();
        if (current != null && current.isValid()) {
            onPosition(current, false);
        }
        announceLater();
        return Error.NONE;
    }

    /** Drives along the route at the given speed in metres per second. */
    public Error simulate(Route route, long speed) {
        if (route == null || speed <= 0) {
            return Error.INVALID_PARAMETERS;
        }
        stop();
        mode = NavigationMode.SIMULATION;
        simulationSpeed = speed;
        load(route);
        announceLater();
        handler.postDelayed(simulationTick, SIMULATION_TICK);
        return Error.NONE;
    }

    /** Follows positions without a route. */
    public Error startTracking() {
        stop();
        mode = NavigationMode.TRACKING;
        return Error.NONE;
    }

    /** Ends the session without telling the event listeners (only reaching the destination does). */
    public void stop() {
        handler.removeCallbacks(simulationTick);
        audioPlayer.stop();
        mode = NavigationMode.NONE;
        paused = false;
        route = null;
        maneuvers = null;
        points = null;
        lastPrompt = null;
    }

    public void pause() {
        if (mode != NavigationMode.NONE) {
            paused = true;
            handler.removeCallbacks(simulationTick);
        }
    }

    public Error resume() {
        if (mode == NavigationMode.NONE) {
            return Error.INVALID_OPERATION;
        }
        if (paused) {
            paused = false;
            if (mode == NavigationMode.SIMULATION) {
                handler.postDelayed(simulationTick, SIMULATION_TICK);
            }
        }
        return Error.NONE;
    }

    /** Swaps the route of a running navigation or simulation (as after a reroute). */
    public Error setRoute(Route newRoute) {
        if (newRoute == null) {
            return Error.INVALID_PARAMETERS;
        }
        if (mode != NavigationMode.NAVIGATION && mode != NavigationMode.SIMULATION) {
            return Error.INVALID_OPERATION;
        }
        load(newRoute);
        GeoPosition current = PositioningManager.getInstance().getPosition();
        if (current != null && current.isValid()) {
            along = project(current.getCoordinate(), currentLeg())[0];
            passManeuvers(false);
        }
        announceLater();
        return Error.NONE;
    }

    private void load(Route newRoute) {
        route = newRoute;
        maneuvers = newRoute.getManeuvers();
        points = new ArrayList<>();
        for (RouteWaypoint w : newRoute.getRouteWaypoints()) {
            points.add(w.getNavigablePosition());
        }
        legStart = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            legStart[i] = legStart[i - 1] + points.get(i - 1).distanceTo(points.get(i));
        }
        along = 0;
        nextManeuver = maneuvers.size() > 1 ? 1 : maneuvers.size();
        stopoversReached = 0;
        rerouteRequested = false;
    }

    private boolean onRoute() {
        return route != null && (mode == NavigationMode.NAVIGATION || mode == NavigationMode.SIMULATION);
    }

    // --- walking the route

    private void onPosition(GeoPosition position, boolean simulated) {
        for (PositionListener l : positionListeners.live()) {
            l.onPositionUpdated(position);
        }
        if (map != null && mapUpdateMode != MapUpdateMode.NONE && position.isValid()) {
            map.setCenter(position.getCoordinate(), Map.Animation.NONE);
            if (mapUpdateMode == MapUpdateMode.ROADVIEW && position.getHeading() != GeoPosition.UNKNOWN) {
                map.setOrientation((float) position.getHeading());
            }
        }
        if (!onRoute() || paused || !position.isValid()) {
            return;
        }
        if (!simulated) {
            double[] projection = project(position.getCoordinate(), currentLeg());
            if (projection[1] > OFF_ROUTE) {
                if (!rerouteRequested) {
                    rerouteRequested = true;
                    for (RerouteListener l : rerouteListeners.live()) {
                        l.onRerouteBegin();
                    }
                }
                return;
            }
            along = Math.max(along, projection[0]);
        }
        passManeuvers(true);
    }

    /** Moves past reached maneuvers; tells stopovers, the end and the new instruction. */
    private void passManeuvers(boolean tell) {
        boolean changed = false;
        while (onRoute() && nextManeuver < maneuvers.size()
                && along >= maneuvers.get(nextManeuver).getDistanceFromStart() - ARRIVAL) {
            Maneuver reached = maneuvers.get(nextManeuver++);
            changed = true;
            if (reached.getAction() == Maneuver.Action.STOPOVER) {
                stopoversReached++;
                if (tell) {
                    for (NavigationManagerEventListener l : eventListeners.live()) {
                        l.onStopoverReached(nextManeuver - 1);
                    }
                }
            } else if (reached.getAction() == Maneuver.Action.END) {
                NavigationMode ended = mode;
                stop();
                if (tell) {
                    prompt("You have reached your destination", reached.getAction());
                    for (NavigationManagerEventListener l : eventListeners.live()) {
                        l.onEnded(ended);
                    }
                }
                return;
            }
        }
        if (changed && tell) {
            announce();
        }
    }

    private void announceLater() {
        final Route announced = route;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (route == announced && onRoute()) {
                    announce();
                }
            }
        });
    }

    private void announce() {
        for (NewInstructionEventListener l : instructionListeners.live()) {
            l.onNewInstructionEvent();
        }
        Maneuver next = getNextManeuver();
        if (next != null) {
            prompt(instruction(next, getNextManeuverDistance()), next.getAction());
        }
    }

    private void prompt(String text, Maneuver.Action action) {
        if (audioEvents.contains(AudioEvent.MANEUVER) && voiceGuidanceOptions.isManeuverVoicePromptEnabled(action)) {
            lastPrompt = text;
            audioPlayer.playText(text);
        }
    }

    /**
     * HERE takes its spoken prompts from the chosen voice skin; this stub builds one fixed English
     * sentence instead, such as "In 300 metres, light right" for a turn named LIGHT_RIGHT, and
     * ignores any voice or language setting.
     */
    private String instruction(Maneuver next, long distance) {
        String what;
        switch (next.getAction()) {
            case STOPOVER:
                what = "you reach your stopover";
                break;
            case END:
                what = "you reach your destination";
                break;
            default:
                what = next.getTurn().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
        return "In " + spoken(distance) + ", " + what;
    }

    private String spoken(long metres) {
        if (distanceUnit == UnitSystem.METRIC) {
            return metres >= 1000 ? String.format(Locale.ROOT, "%.1f kilometres", metres / 1000.0) : metres + " metres";
        }
        double miles = metres / 1609.344;
        if (miles >= 0.2) {
            return String.format(Locale.ROOT, "%.1f miles", miles);
        }
        return distanceUnit == UnitSystem.IMPERIAL ? Math.round(metres / 0.9144) + " yards" : Math.round(metres / 0.3048) + " feet";
    }

    /** {metres along the route, metres off it} of the nearest route point at or after the given leg. */
    private double[] project(GeoCoordinate c, int firstLeg) {
        double bestAlong = along, bestDistance = Double.MAX_VALUE;
        for (int i = Math.max(0, firstLeg); i + 1 < points.size(); i++) {
            GeoCoordinate a = points.get(i), b = points.get(i + 1);
            double f = GeoMath.projectOnSegment(a, b, c);
            double d = GeoMath.interpolate(a, b, f).distanceTo(c);
            if (d < bestDistance) {
                bestDistance = d;
                bestAlong = legStart[i] + f * (legStart[i + 1] - legStart[i]);
            }
        }
        return new double[] {bestAlong, bestDistance};
    }

    private GeoPosition positionAt(double metres, double speed) {
        int leg = 0;
        while (leg + 2 < points.size() && metres > legStart[leg + 1]) {
            leg++;
        }
        GeoCoordinate a = points.get(leg), b = points.get(Math.min(leg + 1, points.size() - 1));
        double length = legStart[Math.min(leg + 1, points.size() - 1)] - legStart[leg];
        double f = length > 0 ? Math.min(1, (metres - legStart[leg]) / length) : 1;
        return new GeoPosition(GeoMath.interpolate(a, b, f), GeoMath.bearing(a, b), speed);
    }

    private int currentLeg() {
        if (!onRoute()) {
            return -1;
        }
        return Math.max(0, Math.min(nextManeuver - 1, route.getSublegCount() - 1));
    }

    private double secondsPerMetre() {
        int length = route.getLength();
        return length > 0 ? route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration() / (double) length : 0;
    }

    // --- progress

    public Maneuver getNextManeuver() {
        return onRoute() && nextManeuver < maneuvers.size() ? route.getManeuvers().get(nextManeuver) : null;
    }

    /** Metres to the next maneuver, -1 without one. */
    public long getNextManeuverDistance() {
        Maneuver next = getNextManeuver();
        return next == null ? -1 : Math.max(0, Math.round(next.getDistanceFromStart() - along));
    }

    /** Metres to the destination, 0 without a route. */
    public long getDestinationDistance() {
        return onRoute() ? Math.max(0, Math.round(route.getLength() - along)) : 0;
    }

    /**
     * Metres along the route from the current position to the route point nearest the coordinate,
     * searched from the given route element (a leg here) on: the element where that point lies.
     */
    public long getRemainingDistance(int routeElementIndex, GeoCoordinate to) {
        if (!onRoute() || to == null) {
            return -1;
        }
        int first = Math.max(0, Math.min(routeElementIndex, route.getSublegCount() - 1));
        return Math.max(0, Math.round(project(to, first)[0] - along));
    }

    /** The sub-leg being driven: the one ending at the next stopover or the destination. */
    public int getCurrentRouteLeg() {
        return Math.max(0, currentLeg());
    }

    /** Time still to go on one sub-leg (the rest of the route for an index past the last). */
    public RouteTta getTta(Route.TrafficPenaltyMode mode, int subleg) {
        if (!onRoute()) {
            return null;
        }
        double metres;
        if (subleg < 0 || subleg >= route.getSublegCount()) {
            metres = route.getLength() - along;
        } else {
            metres = legStart[subleg + 1] - Math.max(legStart[subleg], Math.min(along, legStart[subleg + 1]));
        }
        return new RouteTta((int) Math.round(Math.max(0, metres) * secondsPerMetre()));
    }

    /** Arrival time at the destination, or at the next stopover; INVALID_ETA_DATE without a route. */
    public Date getEta(boolean wholeRoute, Route.TrafficPenaltyMode mode) {
        if (!onRoute()) {
            return INVALID_ETA_DATE;
        }
        RouteTta tta = getTta(mode, wholeRoute ? Route.WHOLE_ROUTE : getCurrentRouteLeg());
        return new Date(System.currentTimeMillis() + tta.getDuration() * 1000L);
    }

    // --- map and settings

    public void setMap(Map map) {
        this.map = map;
    }

    /** INVALID_OPERATION while no map is set. */
    public Error setMapUpdateMode(MapUpdateMode updateMode) {
        if (updateMode != MapUpdateMode.NONE && map == null) {
            return Error.INVALID_OPERATION;
        }
        mapUpdateMode = updateMode;
        return Error.NONE;
    }

    public Error setDistanceUnit(UnitSystem unit) {
        distanceUnit = unit;
        return Error.NONE;
    }

    /** The stand-in has no junction views, so the mode changes nothing. */
    public Error setRealisticViewMode(RealisticViewMode viewMode) {
        return Error.NONE;
    }

    /**
     * The ratio is ignored; in HERE the registered aspect ratios choose which junction and
     * signpost image sizes are delivered, but this stub delivers none.
     */
    public void addRealisticViewAspectRatio(AspectRatio ratio) {
    }

    public void clearRealisticViewAspectRatios() {
    }

    /**
     * Of the enabled events this stub only acts on MANEUVER, checked in prompt(); GPS, SPEED_LIMIT
     * and VIBRATION change nothing, since no such warnings are made here.
     */
    public void setEnabledAudioEvents(EnumSet<AudioEvent> events) {
        audioEvents = events.isEmpty() ? EnumSet.noneOf(AudioEvent.class) : EnumSet.copyOf(events);
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public VoiceGuidanceOptions getVoiceGuidanceOptions() {
        return voiceGuidanceOptions;
    }

    /** Plays the last prompt again; false when there is none. */
    public boolean repeatVoiceCommand() {
        if (lastPrompt == null) {
            return false;
        }
        audioPlayer.playText(lastPrompt);
        return true;
    }

    // --- listeners

    public void addNewInstructionEventListener(WeakReference<NewInstructionEventListener> listener) {
        instructionListeners.add(listener);
    }

    public void removeNewInstructionEventListener(NewInstructionEventListener listener) {
        instructionListeners.remove(listener);
    }

    public void addNavigationManagerEventListener(WeakReference<NavigationManagerEventListener> listener) {
        eventListeners.add(listener);
    }

    public void removeNavigationManagerEventListener(NavigationManagerEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Unlike HERE, which registers the listener and sends it the lanes ahead, this stub does not
     * store it at all, so removing it later is also a no-op.
     */
    public void addLaneInformationListener(WeakReference<LaneInformationListener> listener) {
    }

    public void removeLaneInformationListener(LaneInformationListener listener) {
    }

    public void addPositionListener(WeakReference<PositionListener> listener) {
        positionListeners.add(listener);
    }

    public void removePositionListener(PositionListener listener) {
        positionListeners.remove(listener);
    }

    public void addRerouteListener(WeakReference<RerouteListener> listener) {
        rerouteListeners.add(listener);
    }

    public void removeRerouteListener(RerouteListener listener) {
        rerouteListeners.remove(listener);
    }

    /**
     * The listener is dropped here, while HERE keeps traffic reroute listeners and calls them as
     * traffic changes the route; in this stub no traffic reroute callback ever happens.
     */
    public void addTrafficRerouteListener(WeakReference<TrafficRerouteListener> listener) {
    }

    public void removeTrafficRerouteListener(TrafficRerouteListener listener) {
    }

    public void addAudioFeedbackListener(WeakReference<AudioFeedbackListener> listener) {
        audioListeners.add(listener);
    }

    public void removeAudioFeedbackListener(AudioFeedbackListener listener) {
        audioListeners.remove(listener);
    }

    /**
     * Unlike HERE, which calls realistic view listeners with junction and signpost images, this
     * stub drops the listener, so onRealisticViewShow, onRealisticViewNextManeuver and
     * onRealisticViewHide never run.
     */
    public void addRealisticViewListener(WeakReference<RealisticViewListener> listener) {
    }

    public void removeRealisticViewListener(RealisticViewListener listener) {
    }

    /**
     * The listener is not kept; HERE reports safety spots ahead to it, while this stub never calls
     * onSafetySpot.
     */
    public void addSafetySpotListener(WeakReference<SafetySpotListener> listener) {
    }

    public void removeSafetySpotListener(SafetySpotListener listener) {
    }
}
