package com.evtevan.navigation.util.location;

import android.location.Location;

import java.util.List;

/**
 * Takes the most accurate sample, the latest among equals. Without any accuracy the latest sample
 * is taken; with no samples, null.
 */
public class LocationPickerDefault implements LocationPicker {

    @Override
    public Location pick(List<Location> locations) {
        Location best = null;
        for (Location location : locations) {
            if (best == null
                    || (location.hasAccuracy() && (!best.hasAccuracy() || location.getAccuracy() <= best.getAccuracy()))
                    || (!location.hasAccuracy() && !best.hasAccuracy())) {
                best = location;
            }
        }
        return best;
    }
}
