// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging from
// play-services-gcm), which no registry here serves. A plain stand-in for the push service:
// register returns a registration id made for this install (a random UUID, kept in the app's
// SharedPreferences file "gcm_standin" so it stays the same until the app's data is cleared), and
// getMessageType reads a message as GCM delivers it: a broadcast with action
// com.google.android.c2dm.intent.RECEIVE to the app's own receiver (GcmBroadcastReceiver),
// carrying the message's data as extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** The action of the broadcast that carries a message to the app. */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** The extra that names the message type; a message without it is a plain message. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String PREFS = "gcm_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Registers this install for the given sender ids and returns its registration id: made once
     * per install and kept, so every later call returns the same id.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    /** The type of message an intent received from GCM carries, or null for any other intent. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
