package com.evtevan.navigation.preferences;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Backed by the private "SettingsPreference" file. Renaming the file or a key string reads a
 * different, initially empty store.
 */
public final class SettingsPreferences extends SharedPreferencesHelper {

    public SettingsPreferences(Context context) {
        super(context.getSharedPreferences("SettingsPreference", Context.MODE_PRIVATE));
    }

    public IntPrefField getNavigationAudioVolume() {
        return c("navigationAudioVolume", 1);
    }

    public BooleanPrefField getNavigationVoiceEnabled() {
        return a("navigationVoiceEnabled", true);
    }

    public BooleanPrefField getNavigationAudioVolumeMuteExplanation() {
        return a("navigationAudioVolumeMuteExplanation", true);
    }

    public BooleanPrefField getNavigationPauseScreenOff() {
        return a("navigationPauseScreenOff", false);
    }

    public BooleanPrefField getNavigationPauseScreenOffInfo() {
        return a("navigationPauseScreenOffInfo", true);
    }

    public BooleanPrefField getNavigationRealisticView() {
        return a("navigationRealisticView", true);
    }

    public BooleanPrefField getNavigationRotationLock() {
        return a("navigationRotationLock", false);
    }

    public StringPrefField getNavigationStorageLocation() {
        return e("navigationStorageLocation", "");
    }

    public BooleanPrefField getNavigationStorageTypeInternal() {
        return a("navigationStorageTypeInternal", true);
    }

    public StringPrefField getNavigationVoicePreferredLanguage() {
        return e("navigationVoicePreferredLanguage", "");
    }

    /**
     * Both voice package entries are passed -1L, unlike the other numeric entries.
     */
    public LongPrefField getNavigationVoicePackageId() {
        return d("navigationVoicePackageId", -1L);
    }

    public LongPrefField getNavigationVoiceOverridePackage() {
        return d("navigationVoiceOverridePackage", -1L);
    }

    public IntPrefField getNavigationVoicePreferredGender() {
        return c("navigationVoicePreferredGender", 0);
    }

    public BooleanPrefField getMapPerspective3D() {
        return a("mapPerspective3D", true);
    }

    public BooleanPrefField getMapTrafficEventObjects() {
        return a("mapTrafficEventObjects", true);
    }

    public BooleanPrefField getNavigationSafetySpots() {
        return a("navigationSafetySpots", true);
    }

    public BooleanPrefField getNavigationAlertSpeeding() {
        return a("navigationAlertSpeeding", true);
    }

    public BooleanPrefField getNavigationAutoSkipWaypoints() {
        return a("navigationAutoSkipWaypoints", true);
    }

    public IntPrefField getTrackingInterval() {
        return c("trackingInterval", 5);
    }

    public IntPrefField getSharingFinishedTracks() {
        return c("sharingFinishedTracks", 2);
    }

    public BooleanPrefField getViewFinishedTracks() {
        return a("viewFinishedTracks", false);
    }

    public BooleanPrefField getOfflineMode() {
        return a("offlineMode", false);
    }

    public BooleanPrefField getQueueDebug() {
        return a("queueDebug", false);
    }

    public IntPrefField getMapTheme() {
        return c("mapTheme", 0);
    }

    public StringPrefField getLastUploadServiceDone() {
        return e("lastUploadServiceDone", "");
    }

    public BooleanPrefField getHereLoggingEnabled() {
        return a("hereLoggingEnabled", false);
    }

    /**
     * Latitude and longitude are kept as two separate string entries, so a reader needs both.
     */
    public StringPrefField getLocationCacheLat() {
        return e("locationCacheLat", "");
    }

    public StringPrefField getLocationCacheLng() {
        return e("locationCacheLng", "");
    }

    public IntPrefField getDistanceUnit() {
        return c("distanceUnit", 0);
    }

    public BooleanPrefField getHereLoggingExpensiveUploads() {
        return a("hereLoggingExpensiveUploads", false);
    }
}
