// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a traffic incident. The stand-in's
// traffic service reports none; the type carries what the app reads from one.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.routing.Route;

import java.util.Date;
import java.util.List;

public abstract class TrafficEvent {
    public enum Severity { HIGH }

    public abstract String getEventText();

    public abstract List<String> getAffectedStreets();

    public abstract List<RoadElement> getAffectedRoadElements();

    /** The box around all affected road geometry. */
    public abstract GeoBoundingBox getAffectedArea();

    public abstract Date getActivationDate();

    public abstract Date getUpdateDate();

    public abstract Image getIconOnRoute();

    public abstract Image getIconOffRoute();

    public abstract boolean isOnRoute(Route route);
}
