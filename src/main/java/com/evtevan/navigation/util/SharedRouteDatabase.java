/*
 * Provides one RouteDatabase per process, created on first request from the application context
 * and returned as-is afterwards. Creation swaps the current OnViewChangedNotifier for null and
 * restores the previous one once the instance is built and initialized.
 */
package com.evtevan.navigation.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SharedRouteDatabase extends RouteDatabase {
    private static SharedRouteDatabase instance;
    private Context appContext;

    private SharedRouteDatabase(Context context) {
        super(context);

        appContext = context;
    }

    public static SharedRouteDatabase getInstance(Context context) {
        // Once created, the same instance is returned whatever context later callers pass.
        if (instance != null) {
            return instance;
        }

        // Clear the current value while the database is opened and restore it afterwards
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);
        // The application context is used so the long-lived instance does not hold the caller's
        // context.
        instance = new SharedRouteDatabase(context.getApplicationContext());
        instance.initialize();
        OnViewChangedNotifier.replaceNotifier(previous);

        return instance;
    }

    private void initialize() {

    }
}
