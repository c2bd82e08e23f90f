/*
 * Registers the device with GCM on the calling thread, passes the returned ID to a callback, and
 * then stores it as the clientID preference. The context and preferences fields must be set before
 * register runs. The GCM instance is created on first use and reused after that.
 */
package com.evtevan.navigation.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrar {

    GoogleCloudMessaging gcm;

    Context context;

    GcmPreferences preferences;

    public void register(RegistrationCallback callback) {
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
            Log.i("GCM", "Device registered, registration ID=" + registrationId);
            callback.onRegistered(registrationId);

            preferences.getClientId().put(registrationId);
        } catch (IOException e) {
            Log.e("GCM", "Error registering for GCM.", e);
        }
    }

    public interface RegistrationCallback {
        void onRegistered(String clientId);
    }
}
