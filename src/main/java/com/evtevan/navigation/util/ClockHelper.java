package com.evtevan.navigation.util;

import android.content.Context;

public final class ClockHelper extends DisplayUtils {

    private static ClockHelper instance;

    private ClockHelper() {
    }

    public static ClockHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ClockHelper();
        }
        return instance;
    }
}
