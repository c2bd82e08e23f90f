/*
 * Extends MapUpdateCheckService with its dependencies and thread routing, plus a builder for
 * starting it. onCreate runs init_ first, which creates the offline preferences and fetches the
 * notification and connectivity system services, so they are ready when the superclass onCreate
 * runs. Notifying about an available update is posted to the UI thread, while scanning a package
 * runs on a background executor, so both calls return before their work finishes.
 */
package com.evtevan.navigation.ian.offline;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.here.android.mpa.odml.MapPackage;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class MapUpdateCheckService_
    extends MapUpdateCheckService
{


    private void init_() {
        prefs = new OfflinePreferences(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static MapUpdateCheckServiceBuilder builder(Context context) {
        return new MapUpdateCheckServiceBuilder(context);
    }

    @Override
    public void onCreate() {
        // Must come before super.onCreate so the superclass never sees null services.
        init_();
        super.onCreate();
    }

    @Override
    public void notifyUpdateAvailable() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Calls the superclass directly so the task does not repost itself.
                MapUpdateCheckService_.super.notifyUpdateAvailable();
            }
        }, 0);
    }

    @Override
    public void scanPackage(final MapPackage mapPackage) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MapUpdateCheckService_.super.scanPackage(mapPackage);
                } catch (Throwable throwable) {
                    // Forwards background failures to the default handler so they are not silently
                    // lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        }
        );
    }

    /**
     * Builds the intent that targets this subclass, so a started service gets the init_ wiring.
     */
    public static class MapUpdateCheckServiceBuilder
        extends ServiceIntentBuilder<MapUpdateCheckService_.MapUpdateCheckServiceBuilder>
    {


        public MapUpdateCheckServiceBuilder(Context context) {
            super(context, MapUpdateCheckService_.class);
        }

    }

}
