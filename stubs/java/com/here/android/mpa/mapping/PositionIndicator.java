// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the map's own-position marker.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.Image;

public class PositionIndicator {
    private boolean visible;
    private Image marker;
    private int zIndex;

    PositionIndicator() {
    }

    public PositionIndicator setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public PositionIndicator setMarker(Image marker) {
        this.marker = marker;
        return this;
    }

    public Image getMarker() {
        return marker;
    }

    public PositionIndicator setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public int getZIndex() {
        return zIndex;
    }
}
