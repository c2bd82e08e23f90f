// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a traffic event shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public class TrafficEventObject extends MapProxyObject {
    private final TrafficEvent trafficEvent;
    private final GeoCoordinate coordinate;

    public TrafficEventObject(TrafficEvent trafficEvent, GeoCoordinate coordinate) {
        this.trafficEvent = trafficEvent;
        this.coordinate = coordinate;
    }

    @Override
    public Type getType() {
        return Type.TRAFFIC_EVENT;
    }

    public TrafficEvent getTrafficEvent() {
        return trafficEvent;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }
}
