package com.evtevan.navigation.ian.track;

import android.content.Context;

/**
 * PermissionHelper for one screen; requests go out from the activity it is built with.
 */
public final class PermissionHelper2_ extends PermissionHelper {

    private PermissionHelper2_(Context context) {
        this.context = context;
    }

    public static PermissionHelper2_ getInstance_(Context context) {
        return new PermissionHelper2_(context);
    }
}
