package com.evtevan.navigation.ian.track;

import android.content.Context;

/**
 * GpxTracker for one screen; it works through the activity it is bound to.
 */
public final class DisplayHelper_ extends GpxTracker {

    private DisplayHelper_(Context context) {
    }

    public static DisplayHelper_ getInstance_(Context context) {
        return new DisplayHelper_(context);
    }
}
