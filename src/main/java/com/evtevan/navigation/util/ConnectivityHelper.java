/*
 * PermissionChecker shared app-wide, holding a context that outlives any one screen.
 */
package com.evtevan.navigation.util;

import android.content.Context;

public final class ConnectivityHelper extends PermissionChecker {

    private static ConnectivityHelper instance;

    private ConnectivityHelper(Context context) {
        this.context = context;
    }

    /**
     * The first call builds the instance with the application context.
     */
    public static ConnectivityHelper getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new ConnectivityHelper(context.getApplicationContext());
        }
        return instance;
    }
}
