// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): the engine. It keeps the application
// context and the online switch; init reports on the main looper.
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MapEngine {
    private static final MapEngine INSTANCE = new MapEngine();
    private static volatile Context appContext;
    private static volatile boolean initialized;
    private static volatile boolean online = true;

    private MapEngine() {
    }

    public static MapEngine getInstance() {
        return INSTANCE;
    }

    public void init(ApplicationContext context, final OnEngineInitListener listener) {
        final OnEngineInitListener.Error error;
        if (context == null) {
            error = OnEngineInitListener.Error.MISSING_APP_CONTEXT;
        } else {
            appContext = context.getContext();
            initialized = true;
            error = OnEngineInitListener.Error.NONE;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onEngineInitializationCompleted(error);
                }
            });
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setOnline(boolean value) {
        online = value;
    }

    public static boolean isOnline() {
        return online;
    }

    /** Stand-in only: the application context given to init, or null before it. */
    public static Context getAppContext() {
        return appContext;
    }
}
