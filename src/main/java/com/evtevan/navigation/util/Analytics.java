package com.evtevan.navigation.util;

import android.content.Context;
import android.util.Log;

/**
 * Records app events. The events are the launcher shortcuts' ids, so each one is also reported to
 * the launcher as a use of that shortcut.
 */
public class Analytics {

    protected Context context;

    public void logEvent(String event) {
        Log.i("Analytics", event);
        ShortcutUtils_.getInstance_(context).reportShortcutUsed(event);
    }
}
