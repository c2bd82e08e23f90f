/*
 * Keeps one process-wide TrackController, created on first use from the application context, so it
 * holds no activity. getInstance builds it once and init fills the preference stores and the
 * application field that the base class reads. Later calls return the same object and ignore the
 * passed context.
 */
package com.evtevan.navigation.ian.track;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evtevan.navigation.preferences.TrackSessionPreferences;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackControllerSingleton extends TrackController {
    private static TrackControllerSingleton instance;
    /**
     * Always the application context, because getInstance passes getApplicationContext().
     */
    private Context context;

    private TrackControllerSingleton(Context context) {
        this.context = context;
    }

    public static TrackControllerSingleton getInstance(Context context) {
        if (instance == null) {
            // Sets the AndroidAnnotations view-change notifier to null while the instance is
            // built, then restores the caller's notifier afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new TrackControllerSingleton(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
        // Both stores are built on the application context, so they live as long as the instance.
        prefs = new com.evtevan.navigation.ian.SessionPreferences(context);
        settings = new TrackSessionPreferences(context);

        if ((context instanceof  Application)) {
            application = (Application) context;
        } else {
            Log.w("TrackController_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Application won't be populated");
        }
    }

}
