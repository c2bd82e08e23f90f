// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): an object the app adds to the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {
    private boolean visible = true;

    @Override
    public Type getBaseType() {
        return Type.USER_OBJECT;
    }

    /** Nothing is drawn, so the drawing order is not kept. */
    public MapObject setZIndex(int zIndex) {
        return this;
    }

    public MapObject setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    boolean isVisible() {
        return visible;
    }
}
