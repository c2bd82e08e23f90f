// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the map's own-position marker.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.Image;

/** Nothing is drawn, so the settings are not kept. */
public class PositionIndicator {
    PositionIndicator() {
    }

    public PositionIndicator setVisible(boolean visible) {
        return this;
    }

    public PositionIndicator setMarker(Image marker) {
        return this;
    }

    public PositionIndicator setZIndex(int zIndex) {
        return this;
    }
}
