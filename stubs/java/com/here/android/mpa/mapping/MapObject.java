// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): an object the app adds to the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {
    private int zIndex;
    private boolean visible = true;

    @Override
    public Type getBaseType() {
        return Type.USER_OBJECT;
    }

    public MapObject setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public int getZIndex() {
        return zIndex;
    }

    public MapObject setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }
}
