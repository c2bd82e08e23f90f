package com.evtevan.navigation.util.location;

import android.location.Location;

import java.util.List;

/**
 * Takes the most accurate sample, the latest among equals. An accuracy of 0 counts as none (a
 * provider reports it without a fix). Without any accuracy the latest sample is taken; with no
 * samples, null.
 */
public class LocationPickerDefault implements LocationPicker {

    @Override
    public Location pick(List<Location> locations) {
        Location best = null;
        for (Location location : locations) {
            if (best == null
                    || (accurate(location) && (!accurate(best) || location.getAccuracy() <= best.getAccuracy()))
                    || (!accurate(location) && !accurate(best))) {
                best = location;
            }
        }
        return best;
    }

    private static boolean accurate(Location location) {
        return location.hasAccuracy() && location.getAccuracy() > 0;
    }
}
