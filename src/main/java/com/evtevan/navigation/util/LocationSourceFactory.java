package com.evtevan.navigation.util;

import android.content.Context;

public final class LocationSourceFactory extends LocationSource {

    private static LocationSourceFactory instance;

    private LocationSourceFactory(Context context) {
        this.context = context;
    }

    /**
     * One source for the whole app, built with the application context.
     */
    public static LocationSourceFactory getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSourceFactory(context.getApplicationContext());
        }
        return instance;
    }
}
