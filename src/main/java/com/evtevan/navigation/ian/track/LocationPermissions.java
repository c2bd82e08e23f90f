package com.evtevan.navigation.ian.track;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The location permissions track recording needs. Requests go out with
 * TrackController.PERMISSION_REQUEST_LOCATION; the screen hands the answer to
 * TrackController.onLocationPermissionResult.
 */
public class LocationPermissions {

    private final Activity activity;

    public LocationPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void request() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, TrackController.PERMISSION_REQUEST_LOCATION);
    }

    /**
     * Recording with the screen off needs the background permission as well (API 29 on).
     */
    public void requestBackground(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, TrackController.PERMISSION_REQUEST_LOCATION);
    }
}
