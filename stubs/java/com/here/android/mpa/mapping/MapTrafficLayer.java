// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): which traffic events the map shows.
package com.here.android.mpa.mapping;

public class MapTrafficLayer {
    private TrafficEvent.Severity displayFilter = TrafficEvent.Severity.NORMAL;

    MapTrafficLayer() {
    }

    /** Events below this severity are not shown. */
    public boolean setDisplayFilter(TrafficEvent.Severity severity) {
        displayFilter = severity;
        return true;
    }

    public TrafficEvent.Severity getDisplayFilter() {
        return displayFilter;
    }
}
