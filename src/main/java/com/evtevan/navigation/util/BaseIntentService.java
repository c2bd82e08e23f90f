package com.evtevan.navigation.util;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;

/**
 * Handles the actions of the app's notifications. "pauseTracking" (the tracking notification's
 * pause button) pauses the recording track: the paused flag ends TrackingService's loop, the
 * "pauseTracking" broadcast makes its next point a segment start, and "pauseTrack" tells the
 * track controller, as TrackingService itself does.
 */
public abstract class BaseIntentService extends IntentService {

    protected SessionPreferences sessionPreferences;
    protected TrackSessionPreferences trackSessionPreferences;

    public BaseIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"pauseTracking".equals(intent.getAction())) {
            return;
        }
        if (!trackSessionPreferences.getTrackId().exists()) {
            Log.i("NotificationService", "Pause without a recording track");
            return;
        }
        trackSessionPreferences.getPaused().put(true);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent("pauseTracking"));
        broadcastManager.sendBroadcast(new Intent("pauseTrack"));
    }
}
