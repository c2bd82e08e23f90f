package com.evtevan.navigation.ian.track;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.util.PreferenceDistanceConverter;

/**
 * NavigationController for one screen, with its preferences, converters and system services
 * filled from the context it is built with.
 */
public final class AudioHelper_ extends NavigationController {

    private Context context_;

    private AudioHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static AudioHelper_ getInstance_(Context context) {
        return new AudioHelper_(context);
    }

    private void init_() {
        settings = new SettingsPreferences(context_);
        navigationStore = new SessionPreferences(context_);
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        audioManager = ((AudioManager) context_.getSystemService(Context.AUDIO_SERVICE));
        unitConverter = PreferenceDistanceConverter.create(context_);
        // The application is filled only when the context leads to one.
        if (context_.getApplicationContext() instanceof Application) {
            application = ((Application) context_.getApplicationContext());
        } else {
            Log.w("AudioHelper_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @App Application won't be populated");
        }
    }
}
