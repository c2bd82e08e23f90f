/*
 * Presses the tracking notification's pause action through NotificationIntentService_ and checks
 * its effects. With no track ID stored, the action changes nothing and broadcasts nothing. Once a
 * track ID is stored, the same action sets the paused flag and sends local broadcasts, which a
 * receiver records by action name.
 */
package com.evtevan.navigation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevan.navigation.preferences.TrackSessionPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationIntentServiceTest {

    /** The tracking notification's pause button, as TrackingService builds its intent. */
    private static void pressPause(Application app) {
        Intent intent = new Intent(app, NotificationIntentService_.class);
        intent.setAction("pauseTracking");
        // Runs synchronously; idling the main looper afterwards delivers the local broadcasts,
        // which are dispatched on it, before the assertions.
        Robolectric.setupService(NotificationIntentService_.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseActionPausesTheRecordingTrack() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // The filter accepts both action names, so every broadcast of either kind is counted.
        IntentFilter filter = new IntentFilter("pauseTrack");
        filter.addAction("pauseTracking");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        TrackSessionPreferences session = new TrackSessionPreferences(app);

        pressPause(app);
        assertFalse(session.getPaused().get());
        assertTrue(received.isEmpty());

        // Storing a track ID is what makes the next press take effect.
        session.getTrackId().put(3);
        pressPause(app);
        assertTrue(session.getPaused().get());
        // Two broadcasts arrive, and at least one of them is pauseTrack.
        assertEquals(2, received.size());
        assertTrue(received.contains("pauseTrack"));
    }
}
