/*
 * REST error handler that logs each failure, plus the response body for HTTP server errors, and
 * then shows a generic server error dialog. The dialog appears only when activity is set and not
 * finishing.
 */
package com.evtevan.navigation.api;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.evtevan.navigation.R;

import org.androidannotations.rest.spring.api.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.web.client.HttpServerErrorException;

public class ApiExceptionHandler implements RestErrorHandler {

    Runnable callback;
    Activity activity;

    /**
     * Throttle flag set while a dialog was shown in the last two seconds. It is cleared only by
     * the delayed runnable.
     */
    boolean dialogShown = false;

    @Override
    public void onRestClientExceptionThrown(NestedRuntimeException e) {
        Log.e("APIExceptionHandler", "An error occurred while doing an API call.", e);
        if(e instanceof HttpServerErrorException) {
            Log.e("APIExceptionHandler", ((HttpServerErrorException) e).getResponseBodyAsString());
        }

        showErrorDialog();
    }

    void showErrorDialog() {
        if(activity != null && !activity.isFinishing() && !dialogShown) {
            dialogShown = true;
            // Allow the dialog to be shown again after two seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogShown = false;
                }
            }, 2000);

            new AlertDialog.Builder(activity)
                    .setMessage(R.string.error_communicating_server)
                    .setPositiveButton(R.string.ok, null)
                    .show();

            // The callback runs only when a dialog was actually shown, right after show().
            if(callback != null) {
                callback.run();
            }
        }
    }
}
