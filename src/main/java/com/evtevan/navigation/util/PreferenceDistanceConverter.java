/*
 * A DistanceConverter whose inherited settings field is filled from SettingsPreferences built on a
 * given Context, so getDistanceUnit in the base class has a preference source; instances are made
 * only through create.
 */
package com.evtevan.navigation.util;

import android.content.Context;

import com.evtevan.navigation.preferences.SettingsPreferences;

public final class PreferenceDistanceConverter extends DistanceConverter {
    private Context context;

    private PreferenceDistanceConverter(Context context) {
        super();

        this.context = context;

        // The base class reads settings in every conversion, so it must be set here before the
        // object is handed out.
        this.initSettings();
    }

    public static PreferenceDistanceConverter create(Context context) {
        return new PreferenceDistanceConverter(context);
    }

    private void initSettings() {
        this.settings = new SettingsPreferences(context);
    }
}
