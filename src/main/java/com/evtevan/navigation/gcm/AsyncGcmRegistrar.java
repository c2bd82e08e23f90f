/*
 * Moves the blocking GCM registration of GcmRegistrar off the calling thread. The factory creates
 * the instance and fills the inherited context and preferences fields, which the base register
 * method needs. An error thrown on the worker thread is passed to the default uncaught exception
 * handler.
 */
package com.evtevan.navigation.gcm;

import android.content.Context;

public final class AsyncGcmRegistrar extends GcmRegistrar {
    private Context appContext;

    private AsyncGcmRegistrar(Context context) {
        appContext = context;
        initDependencies();
    }

    public static AsyncGcmRegistrar create(Context context) {
        return new AsyncGcmRegistrar(context);
    }

    private void initDependencies() {
        preferences = new GcmPreferences(appContext);
        context = appContext;
    }

    // Runs the registration on a background thread.
    @Override public void register(final RegistrationCallback callback) {
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override public void execute() {
                try {
                    // Naming the superclass method explicitly avoids re-entering this override,
                    // which would otherwise queue another task endlessly.
                    AsyncGcmRegistrar.super.register(callback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
