/*
 * Extends OfflineMapDownloadService by creating its offline state and notification manager in
 * onCreate before the superclass runs, and offers a builder whose intent targets this subclass.
 */
package com.evtevan.navigation.ian.offline;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class OfflineMapService_
    extends OfflineMapDownloadService
{


    private void init_() {
        state = new OfflinePreferences(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static OfflineMapServiceBuilder builder(Context context) {
        return new OfflineMapServiceBuilder(context);
    }

    @Override
    public void onCreate() {
        // Keeps state and notificationManager non-null by the time the superclass onCreate runs.
        init_();
        super.onCreate();
    }

    public static class OfflineMapServiceBuilder
        extends ServiceIntentBuilder<OfflineMapServiceBuilder>
    {


        public OfflineMapServiceBuilder(Context context) {
            super(context, OfflineMapService_.class);
        }

    }

}
