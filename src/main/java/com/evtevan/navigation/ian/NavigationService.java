/*
 * Runs as a foreground service for as long as navigation is active, keeping an ongoing
 * notification posted. onHandleIntent registers two local broadcast receivers and goes foreground
 * with the application's shared notification, or with a built fallback. It then polls every 100 ms
 * until a quit broadcast arrives or the session preferences show navigation stopped or paused. The
 * notification receiver only raises a flag, and the polling loop reposts the application's current
 * notification when it sees that flag. While the static active flag is set, a new start returns at
 * once.
 */
package com.evtevan.navigation.ian;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtevan.navigation.R;
import com.evtevan.navigation.application.EvteVanApplication;

public class NavigationService extends IntentService {

    /**
     * Checked first in onHandleIntent. When it is true, the intent is dropped before any receiver
     * is registered or any foreground work is done.
     */
    static boolean active = false;
    NotificationManager notificationManager;
    SessionPreferences preferences;

    public NavigationService() {
        super("NavigationService");
    }

    /**
     * The same id is used for startForeground and for later notify calls, so an update replaces
     * the foreground notification instead of adding a second one.
     */
    private int notificationId = 99;
    /**
     * Both flags are volatile because the receivers run on the main thread, while the loop in
     * onHandleIntent runs on the IntentService worker thread.
     */
    volatile boolean quitRequested = false;
    private volatile boolean notificationUpdated = false;
    /**
     * Raises the flag only when the application currently has a notification.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (((EvteVanApplication) getApplicationContext()).getNotification() != null) {
                notificationUpdated = true;
            }
        }
    };
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NavigationService", "Received quit");
            quitRequested = true;
        }
    };

    /**
     * Fallback notification. Tapping it brings the navigation activity forward, with SINGLE_TOP
     * and CLEAR_TOP reusing an existing instance. The ongoing and no-clear flags keep the user
     * from dismissing it.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, NavigationActivity_.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification note = new NotificationCompat.Builder(this, "com.evtevan.navigation.notification.channel.navigation.foreground")
                .setColor(ContextCompat.getColor(this, R.color.colorNotification))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setContentTitle(getString(R.string.busy_navigating_drive))
                .build();
        note.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        return note;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (active) {
            Log.i("NavigationService", "Ignoring because already active");
            return;
        }

        // The receivers are registered before going foreground, which narrows the window in which
        // a quit or update broadcast could be missed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcast = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        broadcast.registerReceiver(notificationReceiver, new IntentFilter("navServiceNotification"));
        broadcast.registerReceiver(quitReceiver, new IntentFilter("navServiceQuit"));

        if (((EvteVanApplication) getApplicationContext()).getNotification() != null) {
            Notification note = ((EvteVanApplication) getApplicationContext()).getNotification();
            // If starting with the shared notification throws, the error is reported and the
            // service still goes foreground, using the built notification.
            try {
                startForeground(notificationId, note);
            } catch (RuntimeException err) {
                FirebaseCrashlytics.getInstance().recordException(err);
                startForeground(notificationId, buildNotification());
            }
        } else {
            startForeground(notificationId, buildNotification());
        }

        while (true) {
            // There are three exit conditions: an explicit quit broadcast, navigating set to
            // false, or navPaused set to true. Any one of them ends the service within about 100
            // ms.
            if (quitRequested || !preferences.getNavigating().get() || preferences.getNavPaused().get()) {
                break;
            }

            if (notificationUpdated) {
                Notification notification = ((EvteVanApplication) getApplicationContext()).getNotification();
                if (notification != null) {
                    try {
                        notificationManager.notify(notificationId, notification);
                    } catch (RuntimeException err) {
                        FirebaseCrashlytics.getInstance().recordException(err);
                    }
                }
                // The flag is cleared even when the notification has become null, so the loop does
                // not retry on every pass.
                notificationUpdated = false;
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Passing true also removes the notification.
        stopForeground(true);

        // An IllegalArgumentException from unregistering is swallowed so that shutdown still
        // reaches the end.
        try {
            broadcast.unregisterReceiver(notificationReceiver);
            broadcast.unregisterReceiver(quitReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        Log.i("NavigationService", "NavigationService quitting");
    }
}
