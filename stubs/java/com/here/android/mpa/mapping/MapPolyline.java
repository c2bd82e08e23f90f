// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a line drawn on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolyline;

public class MapPolyline extends MapObject {
    private GeoPolyline polyline;
    private int lineColor = 0xFF000000;
    private int lineWidth = 1;

    public MapPolyline() {
    }

    public MapPolyline(GeoPolyline polyline) {
        this.polyline = polyline;
    }

    public GeoPolyline getGeoPolyline() {
        return polyline;
    }

    public MapPolyline setGeoPolyline(GeoPolyline polyline) {
        this.polyline = polyline;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public MapPolyline setLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public MapPolyline setLineWidth(int width) {
        this.lineWidth = width;
        return this;
    }
}
