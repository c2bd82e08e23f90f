package com.evtevan.navigation.util.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page in whatever app views web links.
 */
public class LaunchCallback implements ConnectivityMonitor.Fallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
