/*
 * Builds a RouteManager for a screen through getInstance_, which stores the given context as
 * passed in and at once fills the inherited preferences, settings preferences and application
 * fields from it, so all three are set before the instance is returned.
 */
package com.evtevan.navigation.ian.track;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;

/**
 * RouteManager for one screen, with its preferences filled from the context it is built with.
 */
public final class MapViewHelper_ extends RouteManager {

    private Context context_;

    private MapViewHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static MapViewHelper_ getInstance_(Context context) {
        return new MapViewHelper_(context);
    }

    private void init_() {
        preferences = new SessionPreferences(context_);
        settingsPreferences = new SettingsPreferences(context_);
        // The application field is set only when the context's application context is an
        // Application; otherwise it is left unset here and a warning names the context class.
        if (context_.getApplicationContext() instanceof Application) {
            application = ((Application) context_.getApplicationContext());
        } else {
            Log.w("MapViewHelper_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @App Application won't be populated");
        }
    }
}
