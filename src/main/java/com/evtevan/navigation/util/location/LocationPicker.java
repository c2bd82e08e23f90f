package com.evtevan.navigation.util.location;

import android.location.Location;

import java.util.List;

/**
 * Chooses the one location to keep from the samples collected since the last choice.
 */
public interface LocationPicker {
    Location pick(List<Location> locations);
}
