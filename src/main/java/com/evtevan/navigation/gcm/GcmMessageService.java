/*
 * Handles GCM intents from GcmBroadcastReceiver on the IntentService worker thread. Only ordinary
 * message intents with non-empty extras produce output: a notification whose title and text come
 * from the extras' "title" and "message" keys, and which opens the onboarding screen when tapped.
 * Send-error and deleted message types are dropped. Every intent, handled or not, ends by
 * releasing the wake lock taken when the receiver started this service.
 */
package com.evtevan.navigation.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evtevan.navigation.R;
import com.evtevan.navigation.onboarding.OnboardingActivity_;

public class GcmMessageService extends IntentService {
    NotificationManager notificationManager;

    public GcmMessageService() {
        super("GcmIntentService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i("GCM", "Received: " + extras.toString());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, "com.evtevan.navigation.notification.channel.other.accountsync");
                long when = System.currentTimeMillis();
                builder.setWhen(when).setContentTitle(extras.getString("title")).setContentText(extras.getString("message"))
                    .setSmallIcon(R.drawable.ic_notification);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setOnlyAlertOnce(true);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

                Intent clickIntent = OnboardingActivity_.newIntentBuilder(this).get();

                // Request code 0 with no update flag means later messages get the existing pending
                // intent for the same click intent. FLAG_IMMUTABLE keeps that intent fixed.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);
                NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Fixed ID 0 means each new message replaces the previous notification instead of
                // adding another. Because setOnlyAlertOnce is set, replacing one that is still
                // showing does not vibrate again.
                mNotificationManager.notify(0, builder.build());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
