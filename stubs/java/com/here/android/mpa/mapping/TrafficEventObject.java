// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a traffic event shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public abstract class TrafficEventObject extends MapProxyObject {
    public abstract TrafficEvent getTrafficEvent();

    public abstract GeoCoordinate getCoordinate();
}
