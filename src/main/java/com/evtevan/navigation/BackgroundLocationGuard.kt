/*
 * On Android Q and later, constructing the guard checks whether fine, coarse and background
 * location are all granted. If any of them is missing and a stored flag still reads true, it shows
 * a dialog whose positive button opens this app's system settings page, then stores the flag as
 * false. The flag lives in the "MRN_Prefs" shared preferences under the companion key, so the
 * dialog is not shown again while that value stays false.
 */
package com.evtevan.navigation

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class BackgroundLocationGuard(val activity: AppCompatActivity) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkBackgroundLocation(200, activity)
        }
    }

    /**
     * A missing key reads as true, so the first check on a fresh preference file counts as first
     * boot.
     */
    private fun isFirstBoot(): Boolean {
        return activity.getSharedPreferences("MRN_Prefs", Context.MODE_PRIVATE).getBoolean(firstBootKey, true)
    }

    private fun setFirstBoot(value: Boolean) {
        activity.getSharedPreferences("MRN_Prefs", Context.MODE_PRIVATE).edit().putBoolean(firstBootKey, value).apply()
    }

    @TargetApi(value = Build.VERSION_CODES.Q)
    fun checkBackgroundLocation(requestCode: Int, activity: Activity) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || !hasPermission(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        ) {
            // The flag is cleared as soon as the dialog is shown, whichever button is pressed, so
            // a later refusal of the permission never brings the dialog back.
            if (isFirstBoot()) {
                showBackgroundDialog(R.string.alert_background_tracking_title_1, R.string.alert_background_Tracking_message_2)
                setFirstBoot(false)
            }

        }
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun showBackgroundDialog(Title: Int, Message: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Title)
        builder.setMessage(Message)
        // The positive button builds an application-details settings intent for "package:" plus
        // this app's package name and starts it as a new task.
        builder.setPositiveButton(
            R.string.alert_background_positive_button
        ) { dialog, which ->
            val settingsIntent = Intent(
                Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.packageName)
            )
            settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(activity, settingsIntent, null)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.alert_background_negative_button) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    companion object {
        /**
         * Both preference helpers read and write this one key.
         */
        private var firstBootKey = "first_boot_check"
    }
}
