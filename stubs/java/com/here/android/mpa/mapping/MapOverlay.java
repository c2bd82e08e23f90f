// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): an Android view pinned to a coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;

/** Nothing is drawn, so only the view is kept. */
public class MapOverlay {
    private final View view;

    public MapOverlay(View view, GeoCoordinate coordinate) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void setAnchorPoint(PointF anchorPoint) {
    }
}
