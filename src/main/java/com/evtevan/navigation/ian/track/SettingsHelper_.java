package com.evtevan.navigation.ian.track;

import android.content.Context;

/**
 * SettingsNavigator for one screen, bound to the context it is built with.
 */
public final class SettingsHelper_ extends SettingsNavigator {

    private SettingsHelper_(Context context) {
        this.context = context;
    }

    public static SettingsHelper_ getInstance_(Context context) {
        return new SettingsHelper_(context);
    }
}
