/*
 * Shared DisplayUtils whose screen-on and orientation changes are always applied by a task posted
 * to the UI thread.
 */
package com.evtevan.navigation.util;

import android.app.Activity;
import android.content.Context;

public final class ClockHelper extends DisplayUtils {

    private static ClockHelper instance;

    private ClockHelper() {
    }

    /**
     * The context argument is unused; the first call creates the one instance and every later call
     * returns it.
     */
    public static ClockHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ClockHelper();
        }
        return instance;
    }

    // The screens call these from background work too; the window is changed on the UI thread.
    @Override
    public void onProcessingStarted(final Activity activity) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // The qualified super reaches the DisplayUtils version; calling the method by its
                // own name here would hit this override and post again without end.
                ClockHelper.super.onProcessingStarted(activity);
            }

        }
        , 0L);
    }

    @Override
    public void onProcessingFinished(final Activity activity) {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ClockHelper.super.onProcessingFinished(activity);
            }

        }
        , 0L);
    }
}
