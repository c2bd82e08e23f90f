/*
 * Subclass of GcmMessageService that sets the notificationManager field from the system service in
 * onCreate, before the superclass setup runs.
 */
package com.evtevan.navigation.gcm;

import android.app.NotificationManager;
import android.content.Context;

public final class GcmIntentService_ extends GcmMessageService {

    private void initNotificationManager() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override public void onCreate() {
        initNotificationManager();
        super.onCreate();
    }
}
