package com.evtevan.navigation.util;

import android.content.Context;

public final class NetworkUtils2 extends NetworkUtils {

    private static NetworkUtils2 instance;

    private NetworkUtils2() {
    }

    /**
     * One instance is shared; NetworkUtils needs no context of its own.
     */
    public static NetworkUtils2 obtain(Context context) {
        if (instance == null) {
            instance = new NetworkUtils2();
        }
        return instance;
    }
}
