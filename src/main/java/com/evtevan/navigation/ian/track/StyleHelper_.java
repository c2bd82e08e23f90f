package com.evtevan.navigation.ian.track;

import android.content.Context;

/**
 * TrafficEventManager for one screen; it works through the activity it is bound to.
 */
public final class StyleHelper_ extends TrafficEventManager {

    private StyleHelper_(Context context) {
    }

    public static StyleHelper_ getInstance_(Context context) {
        return new StyleHelper_(context);
    }
}
