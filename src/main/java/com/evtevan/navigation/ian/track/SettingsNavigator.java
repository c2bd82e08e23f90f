package com.evtevan.navigation.ian.track;

import android.content.Context;

import com.evtevan.navigation.SettingsActivity_;

/**
 * Opens the app settings from the navigation screen.
 */
public class SettingsNavigator {

    protected Context context;

    public void openSettings() {
        SettingsActivity_.intent(context).start();
    }
}
