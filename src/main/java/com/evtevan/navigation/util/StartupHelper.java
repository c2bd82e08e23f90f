/*
 * Registers seven notification channels under one shared id prefix; code that posts notifications
 * must use the same full ids, prefix plus suffix, for them to be shown.
 */
package com.evtevan.navigation.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evtevan.navigation.R;

/**
 * Runs once the main screen is created: makes the notification channels every notification of the
 * app posts to (from API 26 a notification on a missing channel is not shown, and a foreground
 * service with one is stopped).
 */
public class StartupHelper {

    public void init(Context context) {
        // Channels exist only from API 26 (O); older versions need none, so nothing is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel id is this prefix plus a suffix such as navigation.tracking; changing
        // either part creates a separate channel and leaves the old one registered.
        String prefix = "com.evtevan.navigation.notification.channel.";
        // Running this at every start is harmless: creating a channel that already exists keeps
        // the settings the user chose and only refreshes its name from the string resource.
        manager.createNotificationChannel(new NotificationChannel(prefix + "navigation.foreground", context.getString(R.string.notification_channel_navigation), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(prefix + "navigation.background", context.getString(R.string.notification_channel_navigation_background), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(prefix + "navigation.tracking", context.getString(R.string.notification_channel_tracking), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(prefix + "downloads.offlinemaps", context.getString(R.string.notification_channel_offlinemaps), NotificationManager.IMPORTANCE_LOW));
        // Map updates use default importance, so they can make sound unlike the low-importance
        // channels; account sync below uses high importance.
        manager.createNotificationChannel(new NotificationChannel(prefix + "downloads.mapupdates", context.getString(R.string.notification_channel_mapupdates), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(prefix + "downloads.voicecatalog", context.getString(R.string.notification_channel_voicecatalog), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(prefix + "other.accountsync", context.getString(R.string.notification_channel_accountsync), NotificationManager.IMPORTANCE_HIGH));
    }
}
