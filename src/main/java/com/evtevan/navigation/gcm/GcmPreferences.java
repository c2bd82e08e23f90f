package com.evtevan.navigation.gcm;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class GcmPreferences extends SharedPreferencesHelper {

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
    public StringPrefField getClientId() {
        // Stored under the key "clientID". An unset value reads as the empty string.
        return stringField("clientID", "");
    }
}
