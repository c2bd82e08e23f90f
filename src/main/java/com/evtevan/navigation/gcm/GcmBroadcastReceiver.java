/*
 * Forwards each incoming GCM broadcast to GcmIntentService_ by setting the intent's component,
 * then starts that service under a wake lock, which the service releases when it finishes.
 */
package com.evtevan.navigation.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmBroadcastReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        androidx.legacy.content.WakefulBroadcastReceiver.startWakefulService(
            context,
            (intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService_.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
