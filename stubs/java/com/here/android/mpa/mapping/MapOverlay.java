// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): an Android view pinned to a coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;

public class MapOverlay {
    private final View view;
    private GeoCoordinate coordinate;
    private PointF anchorPoint = new PointF(0, 0);

    public MapOverlay(View view, GeoCoordinate coordinate) {
        this.view = view;
        this.coordinate = coordinate;
    }

    public View getView() {
        return view;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public PointF getAnchorPoint() {
        return new PointF(anchorPoint.x, anchorPoint.y);
    }

    public void setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = new PointF(anchorPoint.x, anchorPoint.y);
    }
}
