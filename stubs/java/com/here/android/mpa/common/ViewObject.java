// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): anything selectable on the map.
package com.here.android.mpa.common;

public abstract class ViewObject {
    public enum Type { USER_OBJECT, PROXY_OBJECT }

    public abstract Type getBaseType();
}
