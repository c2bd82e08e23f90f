package com.evtevan.navigation.preferences;

import android.content.Context;

import i.a.a.d.b_2;
import i.a.a.d.c_2;
import i.a.a.d.f_2;

/**
 * Kept in its own "TrackSessionPreference" file, apart from the settings and user files.
 */
public final class TrackSessionPreferences extends f_2 {

    public TrackSessionPreferences(Context context) {
        super(context.getSharedPreferences("TrackSessionPreference", Context.MODE_PRIVATE));
    }

    public c_2 getTrackId() {
        return c("trackID", 0);
    }

    public b_2 getPaused() {
        return a("paused", false);
    }
}
