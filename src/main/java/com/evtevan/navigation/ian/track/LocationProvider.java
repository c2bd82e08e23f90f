package com.evtevan.navigation.ian.track;

import android.location.Location;

import com.evtevan.navigation.util.LocationSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation screen's own location source. A requested location is answered at once when a
 * fix is known, otherwise with the next fix that arrives; updates started for such a request stop
 * again once it is answered, unless startUpdates was called.
 */
public class LocationProvider extends LocationSource {

    /**
     * The callback type the screen's classes pass in.
     */
    public interface LocationCallback extends com.evtevan.navigation.ian.track.LocationCallback {
    }

    private final List<com.evtevan.navigation.ian.track.LocationCallback> waiting = new ArrayList<>();
    private boolean tracking = false;

    public boolean isTracking() {
        return tracking;
    }

    @Override
    public synchronized void startUpdates() {
        tracking = true;
        super.startUpdates();
    }

    /**
     * Updates keep running while a request still waits for its fix.
     */
    @Override
    public synchronized void stopUpdates() {
        tracking = false;
        if (waiting.isEmpty()) {
            super.stopUpdates();
        }
    }

    public void requestLocation(com.evtevan.navigation.ian.track.LocationCallback callback) {
        Location location = getLocation();
        if (location != null) {
            callback.onLocation(location);
            return;
        }
        synchronized (this) {
            waiting.add(callback);
            super.startUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        List<com.evtevan.navigation.ian.track.LocationCallback> answered;
        synchronized (this) {
            answered = new ArrayList<>(waiting);
            waiting.clear();
            if (!tracking && !answered.isEmpty()) {
                super.stopUpdates();
            }
        }
        for (com.evtevan.navigation.ian.track.LocationCallback callback : answered) {
            callback.onLocation(location);
        }
    }

    /**
     * Restarts the updates, so the next fix comes from the providers as they are now.
     */
    public synchronized void refresh() {
        super.stopUpdates();
        if (tracking || !waiting.isEmpty()) {
            super.startUpdates();
        }
    }

    /**
     * Forgets the requests still waiting; their answers would be for settings that changed.
     */
    public synchronized void reset() {
        waiting.clear();
        if (!tracking) {
            super.stopUpdates();
        }
    }

    public synchronized void release() {
        waiting.clear();
        tracking = false;
        super.stopUpdates();
    }
}
