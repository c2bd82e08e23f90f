package com.evtevan.navigation.ian.track;

import android.content.Context;

/**
 * LocationProvider for one screen. It keeps the application context, so a provider that outlives
 * its screen holds no activity.
 */
public final class LocaleHelper_ extends LocationProvider {

    private LocaleHelper_(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocaleHelper_ getInstance_(Context context) {
        return new LocaleHelper_(context);
    }
}
