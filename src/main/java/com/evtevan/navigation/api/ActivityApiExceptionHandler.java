/*
 * Error handler tied to a Context, built only through create. It fills the inherited activity
 * field only when the context is an Activity and logs a warning otherwise, which leaves the base
 * dialog logic inactive. It reposts showErrorDialog to the UI thread through UiThreadExecutor with
 * an empty id and no delay, so the dialog and its Handler are created on the main thread whichever
 * thread reports the error.
 */
package com.evtevan.navigation.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.UiThreadExecutor;

public final class ActivityApiExceptionHandler extends ApiExceptionHandler {
    private Context context;

    private ActivityApiExceptionHandler(Context context) {
        this.context = context;
        this.bindActivity();
    }

    public static ActivityApiExceptionHandler create(Context context) {
        return new ActivityApiExceptionHandler(context);
    }

    private void bindActivity() {
        if(this.context instanceof Activity) {
            activity = (Activity) this.context;
        } else {
            Log.w("APIExceptionHandler_", "Due to Context class " + this.context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

    @Override
    void showErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ActivityApiExceptionHandler.super.showErrorDialog();
            }
        }, 0L);
    }
}
