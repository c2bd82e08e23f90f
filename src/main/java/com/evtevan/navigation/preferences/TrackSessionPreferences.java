/*
 * Keeps the current track's id and paused flag in the private "TrackSessionPreference" file,
 * reading 0 and false until set.
 */
package com.evtevan.navigation.preferences;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class TrackSessionPreferences extends SharedPreferencesHelper {

    public TrackSessionPreferences(Context context) {
        super(context.getSharedPreferences("TrackSessionPreference", Context.MODE_PRIVATE));
    }

    public IntPrefField getTrackId() {
        // The stored key is "trackID", spelled differently from the getter name.
        return intField("trackID", 0);
    }

    public BooleanPrefField getPaused() {
        return booleanField("paused", false);
    }
}
