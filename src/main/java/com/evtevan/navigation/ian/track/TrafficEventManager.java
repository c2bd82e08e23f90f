/*
 * Keeps, for the route the bound activity travels, the nearest traffic event and fuel station
 * ahead, each with its distance along the route geometry, the route id it was found for and the
 * time of its last lookup. refreshTrafficEvents scans the route manager's traffic events at once,
 * while searchFuel starts a place search for fuel around the best position whose listener later
 * picks the nearest hit ahead. refreshFuelStations re-measures a kept station from the current
 * position. All three measure with distanceAlong and call the activity's refreshLayout when they
 * produce a result. The canRetry checks use the stored times to pace lookups, and onStop clears
 * both results.
 */
package com.evtevan.navigation.ian.track;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;
import com.evtevan.navigation.ian.presenter.NavigationMapController;
import com.evtevan.navigation.search.ExploreCategory;
import com.evtevan.navigation.search.SearchResult;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The traffic event and the fuel station next on the navigation route, with their distance along
 * the route. A distance of -1 means nothing is ahead and -2 that the last lookup failed. Both are
 * kept with the id of the route they were found for, so results for an older route can be told
 * apart.
 */
public class TrafficEventManager extends NavigationBaseController {

    /**
     * A failed lookup is tried again at most this often.
     */
    private static final long retryMs = TimeUnit.SECONDS.toMillis(60);

    private TrafficEvent trafficEvent;
    private double trafficDistance = -1;
    private UUID trafficRouteId;
    /**
     * Set at the start of every refreshTrafficEvents that finds a bound activity, whether it
     * succeeds or not; the initial 0 lets canRetryTraffic pass at once.
     */
    private long trafficTime = 0;

    private SearchResult fuelStation;
    private double fuelDistance = -1;
    private UUID fuelRouteId;
    private long fuelTime = 0;
    /**
     * True from the start of a fuel search until its listener runs or execute reports an error;
     * while set, searchFuel returns at once and canRetryFuel answers false.
     */
    private boolean searching = false;

    public TrafficEvent getTrafficEvent() {
        return trafficEvent;
    }

    public double getTrafficDistance() {
        return trafficDistance;
    }

    public UUID getTrafficRouteId() {
        return trafficRouteId;
    }

    public SearchResult getFuelStation() {
        return fuelStation;
    }

    public double getFuelDistance() {
        return fuelDistance;
    }

    public UUID getFuelRouteId() {
        return fuelRouteId;
    }

    /**
     * Example: with trafficTime 10,000 ms ago the difference is 10,000, not above 60,000, so this
     * is false; it turns true only after more than 60 s.
     */
    public boolean canRetryTraffic() {
        return System.currentTimeMillis() - trafficTime > retryMs;
    }

    public boolean canRetryFuel() {
        return !searching && System.currentTimeMillis() - fuelTime > retryMs;
    }

    /**
     * The lookup time is kept, so clearing the result does not make a retry due any sooner.
     */
    public void resetTraffic() {
        trafficEvent = null;
        trafficDistance = -1;
        trafficRouteId = null;
    }

    public void resetFuel() {
        fuelStation = null;
        fuelDistance = -1;
        fuelRouteId = null;
    }

    /**
     * Null when no activity is bound or the route manager has no traveled route.
     */
    private Route getRoute() {
        if (getActivity() == null || getActivity().routeManager.getTraveledRoute() == null) {
            return null;
        }
        return getActivity().routeManager.getTraveledRoute().getRoute();
    }

    /**
     * Only a NavigationMapController presenter gives a position; with any other presenter, or no
     * best position yet, this answers null.
     */
    private GeoCoordinate getPosition() {
        if (getActivity() == null || !(getActivity().presenter instanceof NavigationMapController)) {
            return null;
        }
        GeoPosition position = ((NavigationMapController) getActivity().presenter).getBestPosition();
        return position != null ? position.getCoordinate() : null;
    }

    /**
     * Meters along the route from the position to the point, or -1 when the point lies behind.
     */
    private static double distanceAlong(List<GeoCoordinate> geometry, GeoCoordinate from, GeoCoordinate to) {
        GeoPolyline line = new GeoPolyline(geometry);
        // Both points are snapped to their nearest vertex. Example: geometry A,B,C,D with from
        // nearest B (1) and to nearest D (3) gives from→B + B→C + C→D + D→to.
        int start = line.getNearestIndex(from);
        int end = line.getNearestIndex(to);
        // An earlier target vertex means the point is behind; equal indices count as ahead and
        // give from→vertex + vertex→to.
        if (end < start) {
            return -1;
        }
        double distance = from.distanceTo(geometry.get(start));
        for (int i = start; i < end; i++) {
            distance += geometry.get(i).distanceTo(geometry.get(i + 1));
        }
        return distance + geometry.get(end).distanceTo(to);
    }

    /**
     * Picks the nearest event ahead among the route's traffic events.
     */
    public void refreshTrafficEvents() {
        if (getActivity() == null) {
            return;
        }
        // The time is taken before the checks, so a failed attempt also waits the retry interval.
        trafficTime = System.currentTimeMillis();
        Route route = getRoute();
        GeoCoordinate position = getPosition();
        if (route == null || position == null || route.getRouteGeometry().isEmpty()) {
            resetTraffic();
            // Set after resetTraffic, which leaves -1, so the failure reads as -2 and not as
            // nothing ahead.
            trafficDistance = -2;
            return;
        }
        TrafficEvent nearest = null;
        double nearestDistance = -1;
        for (TrafficEvent event : getActivity().routeManager.getTrafficEvents()) {
            if (!event.isOnRoute(route)) {
                continue;
            }
            // An event is placed at the first point of its first affected road element when that
            // geometry exists, otherwise at the center of its affected area.
            GeoCoordinate coordinate = event.getAffectedArea().getCenter();
            List<RoadElement> elements = event.getAffectedRoadElements();
            if (elements != null && elements.size() > 0 && elements.get(0).getGeometry() != null
                    && elements.get(0).getGeometry().size() > 0) {
                coordinate = elements.get(0).getGeometry().get(0);
            }
            double distance = distanceAlong(route.getRouteGeometry(), position, coordinate);
            // Negative distances, points behind, are skipped; with no event ahead nearest stays
            // null and the distance stays -1.
            if (distance >= 0 && (nearest == null || distance < nearestDistance)) {
                nearest = event;
                nearestDistance = distance;
            }
        }
        trafficEvent = nearest;
        trafficDistance = nearestDistance;
        trafficRouteId = getActivity().routeManager.getRouteId();
        getActivity().refreshLayout();
    }

    /**
     * Searches fuel stations around the position and keeps the nearest one ahead on the route.
     * Without force a search runs only when none was found for the current route yet.
     */
    public void searchFuel(boolean force) {
        if (getActivity() == null || searching) {
            return;
        }
        final UUID routeId = getActivity().routeManager.getRouteId();
        // Without force, a station already found for the same non-null route id is kept; a null
        // route id or no station means a new search.
        if (!force && fuelStation != null && routeId != null && routeId.equals(fuelRouteId)) {
            return;
        }
        GeoCoordinate position = getPosition();
        // Without position or route the failure (-2) is recorded for this route id with the
        // current time, so canRetryFuel waits before the next try.
        if (position == null || getRoute() == null) {
            fuelStation = null;
            fuelDistance = -2;
            fuelRouteId = routeId;
            fuelTime = System.currentTimeMillis();
            return;
        }
        searching = true;
        // The fuel category's query, centred on the position, asks for at most 25 results in the
        // default locale.
        SearchRequest request = new SearchRequest(getActivity().getString(ExploreCategory.getSearchQueryResource(ExploreCategory.FUEL)))
                .setSearchCenter(position);
        request.setCollectionSize(25);
        request.setLocale(Locale.getDefault());
        // The listener runs later; it tags the result with the route id taken when the search
        // started, but measures with the route and position current at completion.
        ErrorCode started = request.execute(new ResultListener<DiscoveryResultPage>() {
            @Override
            public void onCompleted(DiscoveryResultPage data, ErrorCode error) {
                searching = false;
                fuelTime = System.currentTimeMillis();
                fuelRouteId = routeId;
                // A search error, or no activity bound by then, records a failure (-2) with no
                // station.
                if (error != ErrorCode.NONE || getActivity() == null) {
                    fuelStation = null;
                    fuelDistance = -2;
                    return;
                }
                Route route = getRoute();
                GeoCoordinate from = getPosition();
                fuelStation = null;
                fuelDistance = -1;
                // If route or position is gone at completion the loop does not run, leaving no
                // station and -1.
                for (int i = 0; route != null && from != null && i < data.getItems().size(); i++) {
                    // Only PlaceLink items carry the position measured here; other items are
                    // skipped.
                    if (!(data.getItems().get(i) instanceof PlaceLink)) {
                        continue;
                    }
                    PlaceLink place = (PlaceLink) data.getItems().get(i);
                    double distance = distanceAlong(route.getRouteGeometry(), from, place.getPosition());
                    if (distance >= 0 && (fuelStation == null || distance < fuelDistance)) {
                        fuelStation = new SearchResult(data.getItems().get(i), place);
                        fuelDistance = distance;
                    }
                }
                getActivity().refreshLayout();
            }
        });
        // When execute reports an error the flag is cleared here and a failure recorded; fuelTime
        // and any kept station stay as they were.
        if (started != ErrorCode.NONE) {
            searching = false;
            fuelDistance = -2;
            fuelRouteId = routeId;
        }
    }

    /**
     * Measures the found station again from the current position; a station left behind is
     * dropped.
     */
    public void refreshFuelStations() {
        if (fuelStation == null || getActivity() == null) {
            return;
        }
        Route route = getRoute();
        GeoCoordinate position = getPosition();
        // Without route or position the old station and distance stay and the layout is not
        // refreshed.
        if (route == null || position == null) {
            return;
        }
        fuelDistance = distanceAlong(route.getRouteGeometry(), position, fuelStation.getPlaceLink().getPosition());
        // A negative distance means the station is now behind, so it is dropped and the distance
        // stays -1.
        if (fuelDistance < 0) {
            fuelStation = null;
        }
        getActivity().refreshLayout();
    }

    @Override
    public void onStop() {
        // Both results are cleared while their lookup times stay, and clearing searching lets a
        // new search start later.
        resetTraffic();
        resetFuel();
        searching = false;
    }
}
