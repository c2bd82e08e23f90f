package com.evtevan.navigation.util;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.util.Log;

/**
 * Records app events. The events are the launcher shortcuts' ids, so each one is also reported to
 * the launcher as a use of that shortcut.
 */
public class Analytics {

    protected Context context;

    public void logEvent(String event) {
        Log.i("Analytics", event);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.reportShortcutUsed(event);
            }
        }
    }
}
