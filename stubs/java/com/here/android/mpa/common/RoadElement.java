// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a piece of road. The stand-in has
// no road data, so it reports no road elements.
package com.here.android.mpa.common;

import java.util.List;

public abstract class RoadElement {
    public abstract List<GeoCoordinate> getGeometry();

    public abstract String getRoadName();

    public abstract String getRouteName();

    /** Metres per second, 0 when unknown. */
    public abstract float getSpeedLimit();
}
