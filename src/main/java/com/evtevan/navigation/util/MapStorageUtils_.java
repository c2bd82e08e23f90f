/*
 * Builds a MapStorageUtils ready for use by filling in its context and settings.
 */
package com.evtevan.navigation.util;

import android.content.Context;

import com.evtevan.navigation.preferences.SettingsPreferences;

public final class MapStorageUtils_ extends MapStorageUtils {

    private MapStorageUtils_(Context context) {
        this.context = context;
        this.settings = new SettingsPreferences(context);
    }

    /**
     * Each call returns a new object; nothing is kept between calls.
     */
    public static MapStorageUtils_ getInstance_(Context context) {
        return new MapStorageUtils_(context);
    }
}
