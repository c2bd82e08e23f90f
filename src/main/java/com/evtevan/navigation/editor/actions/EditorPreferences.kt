/*
 * Keeps two editor switches in a private shared-preferences file. Each reads true until it is set,
 * and each write is applied asynchronously.
 */
package com.evtevan.navigation.editor.actions

import android.content.Context
import android.content.SharedPreferences

class EditorPreferences(private val context: Context) {
    private val prefsName = "EditorSettings"
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Read by EditorActions.addWaypoint to decide whether a naming dialog opens.
     */
    var askForRouteName: Boolean
        get() = prefs.getBoolean("askForRouteName", true)
        set(value) = prefs.edit().putBoolean("askForRouteName", value).apply()

    var moveWaypointsToRoad: Boolean
        get() = prefs.getBoolean("moveWaypointsToRoad", true)
        set(value) = prefs.edit().putBoolean("moveWaypointsToRoad", value).apply()
}
