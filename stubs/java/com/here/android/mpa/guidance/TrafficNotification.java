// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): traffic on the route that may cause a
// reroute. The stand-in has no traffic, so there are none.
package com.here.android.mpa.guidance;

import com.here.android.mpa.mapping.TrafficEvent;

import java.util.ArrayList;
import java.util.List;

public class TrafficNotification {
    private final List<TrafficEvent> events;

    public TrafficNotification(List<TrafficEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public List<TrafficEvent> getEvents() {
        return new ArrayList<>(events);
    }
}
