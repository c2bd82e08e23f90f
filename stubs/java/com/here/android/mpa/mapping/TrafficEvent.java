// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a traffic incident. The stand-in's
// traffic service reports none; the type carries what the app reads from one.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.routing.Route;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrafficEvent {
    public enum Severity { HIGH }

    private final String eventText;
    private final List<String> affectedStreets;
    private final List<RoadElement> affectedRoadElements;
    private final Date activationDate;
    private final Date updateDate;
    private final Image iconOnRoute;
    private final Image iconOffRoute;

    public TrafficEvent(String eventText, List<String> affectedStreets, List<RoadElement> affectedRoadElements,
                        Date activationDate, Date updateDate, Image iconOnRoute, Image iconOffRoute) {
        this.eventText = eventText;
        this.affectedStreets = new ArrayList<>(affectedStreets);
        this.affectedRoadElements = new ArrayList<>(affectedRoadElements);
        this.activationDate = activationDate;
        this.updateDate = updateDate;
        this.iconOnRoute = iconOnRoute;
        this.iconOffRoute = iconOffRoute;
    }

    public String getEventText() {
        return eventText;
    }

    public List<String> getAffectedStreets() {
        return new ArrayList<>(affectedStreets);
    }

    public List<RoadElement> getAffectedRoadElements() {
        return new ArrayList<>(affectedRoadElements);
    }

    /** The box around all affected road geometry. */
    public GeoBoundingBox getAffectedArea() {
        List<GeoCoordinate> all = new ArrayList<>();
        for (RoadElement element : affectedRoadElements) {
            all.addAll(element.getGeometry());
        }
        return GeoBoundingBox.getBoundingBoxContainingGeoCoordinates(all);
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public Image getIconOnRoute() {
        return iconOnRoute;
    }

    public Image getIconOffRoute() {
        return iconOffRoute;
    }

    /** True when some affected road point lies within 25 m of the route's line. */
    public boolean isOnRoute(Route route) {
        GeoPolyline line = new GeoPolyline(route.getRouteGeometry());
        for (RoadElement element : affectedRoadElements) {
            for (GeoCoordinate c : element.getGeometry()) {
                GeoCoordinate nearest = line.getNearest(c);
                if (nearest != null && nearest.distanceTo(c) <= 25) {
                    return true;
                }
            }
        }
        return false;
    }
}
