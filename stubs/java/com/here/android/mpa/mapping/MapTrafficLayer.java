// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): which traffic events the map shows.
package com.here.android.mpa.mapping;

public class MapTrafficLayer {
    MapTrafficLayer() {
    }

    /** The stand-in shows no traffic events, so the filter is not kept. */
    public boolean setDisplayFilter(TrafficEvent.Severity severity) {
        return true;
    }
}
