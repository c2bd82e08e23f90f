// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a line drawn on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolyline;

/** Nothing is drawn, so the line and its style are not kept. */
public class MapPolyline extends MapObject {
    public MapPolyline(GeoPolyline polyline) {
    }

    public MapPolyline setGeoPolyline(GeoPolyline polyline) {
        return this;
    }

    public MapPolyline setLineColor(int color) {
        return this;
    }

    public MapPolyline setLineWidth(int width) {
        return this;
    }
}
