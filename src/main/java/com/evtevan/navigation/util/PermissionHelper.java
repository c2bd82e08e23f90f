/*
 * Builds Analytics objects holding the application context, so one stays usable after the calling
 * screen goes away.
 */
package com.evtevan.navigation.util;

import android.content.Context;

public final class PermissionHelper extends Analytics {

    private PermissionHelper(Context context) {
        this.context = context;
    }

    public static Analytics createAnalytics(Context context) {
        return new PermissionHelper(context.getApplicationContext());
    }
}
