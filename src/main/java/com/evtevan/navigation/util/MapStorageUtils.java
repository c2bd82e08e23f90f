package com.evtevan.navigation.util;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evtevan.navigation.preferences.SettingsPreferences;

import java.io.File;

/**
 * The map data storage location lives in the settings. Until the user picks one in the settings
 * screen, it is the first (internal) app storage directory, the entry the settings list first.
 */
public class MapStorageUtils {

    protected Context context;
    protected SettingsPreferences settings;

    public void initStorage() {
        if (!settings.getNavigationStorageLocation().get().equals("")) {
            return;
        }
        File[] storageDirs = ContextCompat.getExternalFilesDirs(context, null);
        File dir = storageDirs.length > 0 && storageDirs[0] != null ? storageDirs[0] : context.getFilesDir();
        settings.getNavigationStorageLocation().put(dir.getAbsolutePath());
        settings.getNavigationStorageTypeInternal().put(true);
        Log.i("Storage", "Set default location: " + dir.getAbsolutePath());
    }
}
