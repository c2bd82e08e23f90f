package com.evtevan.navigation.gcm;

import android.content.Context;

import i.a.a.d.f_2;
import i.a.a.d.g_2;

public final class GcmPreferences extends f_2 {

    /**
     * Shared preferences handler for GCM data.
     *
     * @param context Context
     */
    public GcmPreferences(Context context) {
        // Values live in the private file "GcmPreferences", which only this app can read.
        super(context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE));
    }

    /**
     * clientID Pref, default value is ''.
     *
     * @return clientID String preference
     */
    public g_2 getClientId() {
        // Stored under the key "clientID". An unset value reads as the empty string.
        return e("clientID", "");
    }
}
