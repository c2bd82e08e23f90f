// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a map object the engine itself shows
// (not added by the app), such as a traffic event.
package com.here.android.mpa.mapping;

public abstract class MapProxyObject extends MapObject {
    public enum Type { TRAFFIC_EVENT }

    @Override
    public com.here.android.mpa.common.ViewObject.Type getBaseType() {
        return com.here.android.mpa.common.ViewObject.Type.PROXY_OBJECT;
    }

    public abstract Type getType();
}
