/*
 * Checks the push path from start to end. An ordered broadcast with the receive action reaches the
 * app's receiver, which starts GcmIntentService_. The test then runs that service by hand and
 * reads back the notification it posts: its title, its text and its channel. The app's startup
 * helper runs first, and the main looper is idled so that the broadcast is delivered before the
 * started service is looked for.
 */
package com.evtevan.navigation.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evtevan.navigation.util.StartupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageTest {

    /** A pushed message reaches the receiver, whose service shows it as a notification. */
    @Test
    public void pushedMessageIsShownAsANotification() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's startup setup runs before the message is delivered; the channel id asserted
        // below must match the one the posted notification uses.
        new StartupHelper().init(app);
        Bundle data = new Bundle();
        data.putString("title", "New event");
        data.putString("message", "Zeeland Coast Tour is open");
        deliverMessage(app, data);
        // Robolectric delivers broadcasts on the main looper, so it is idled here to let the
        // receiver run and record the service start.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService_.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but never runs them, so the service is built from
        // the recorded intent and handleIntent is called directly.
        Robolectric.buildIntentService(GcmIntentService_.class, started).create().handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0 and no tag.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New event", shadowOf(shown).getContentTitle().toString());
        assertEquals("Zeeland Coast Tour is open", shadowOf(shown).getContentText().toString());
        assertEquals("com.evtevan.navigation.notification.channel.other.accountsync", shown.getChannelId());
    }

    /** Delivers a message as the push service would: an ordered broadcast to the app's package with the data as extras. */
    private static void deliverMessage(Context context, Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Setting the package restricts delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        // The null permission means receivers need no permission to get the broadcast.
        context.sendOrderedBroadcast(intent, null);
    }
}
