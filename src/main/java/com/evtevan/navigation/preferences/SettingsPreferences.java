package com.evtevan.navigation.preferences;

import android.content.Context;

import i.a.a.d.b_2;
import i.a.a.d.c_2;
import i.a.a.d.d_2;
import i.a.a.d.f_2;
import i.a.a.d.g_2;

/**
 * Backed by the private "SettingsPreference" file. Renaming the file or a key string reads a
 * different, initially empty store.
 */
public final class SettingsPreferences extends f_2 {

    public SettingsPreferences(Context context) {
        super(context.getSharedPreferences("SettingsPreference", Context.MODE_PRIVATE));
    }

    public c_2 getNavigationAudioVolume() {
        return c("navigationAudioVolume", 1);
    }

    public b_2 getNavigationVoiceEnabled() {
        return a("navigationVoiceEnabled", true);
    }

    public b_2 getNavigationAudioVolumeMuteExplanation() {
        return a("navigationAudioVolumeMuteExplanation", true);
    }

    public b_2 getNavigationPauseScreenOff() {
        return a("navigationPauseScreenOff", false);
    }

    public b_2 getNavigationPauseScreenOffInfo() {
        return a("navigationPauseScreenOffInfo", true);
    }

    public b_2 getNavigationRealisticView() {
        return a("navigationRealisticView", true);
    }

    public b_2 getNavigationRotationLock() {
        return a("navigationRotationLock", false);
    }

    public g_2 getNavigationStorageLocation() {
        return e("navigationStorageLocation", "");
    }

    public b_2 getNavigationStorageTypeInternal() {
        return a("navigationStorageTypeInternal", true);
    }

    public g_2 getNavigationVoicePreferredLanguage() {
        return e("navigationVoicePreferredLanguage", "");
    }

    /**
     * Both voice package entries are passed -1L, unlike the other numeric entries.
     */
    public d_2 getNavigationVoicePackageId() {
        return d("navigationVoicePackageId", -1L);
    }

    public d_2 getNavigationVoiceOverridePackage() {
        return d("navigationVoiceOverridePackage", -1L);
    }

    public c_2 getNavigationVoicePreferredGender() {
        return c("navigationVoicePreferredGender", 0);
    }

    public b_2 getMapPerspective3D() {
        return a("mapPerspective3D", true);
    }

    public b_2 getMapTrafficEventObjects() {
        return a("mapTrafficEventObjects", true);
    }

    public b_2 getNavigationSafetySpots() {
        return a("navigationSafetySpots", true);
    }

    public b_2 getNavigationAlertSpeeding() {
        return a("navigationAlertSpeeding", true);
    }

    public b_2 getNavigationAutoSkipWaypoints() {
        return a("navigationAutoSkipWaypoints", true);
    }

    public c_2 getTrackingInterval() {
        return c("trackingInterval", 5);
    }

    public c_2 getSharingFinishedTracks() {
        return c("sharingFinishedTracks", 2);
    }

    public b_2 getViewFinishedTracks() {
        return a("viewFinishedTracks", false);
    }

    public b_2 getOfflineMode() {
        return a("offlineMode", false);
    }

    public b_2 getQueueDebug() {
        return a("queueDebug", false);
    }

    public c_2 getMapTheme() {
        return c("mapTheme", 0);
    }

    public g_2 getLastUploadServiceDone() {
        return e("lastUploadServiceDone", "");
    }

    public b_2 getHereLoggingEnabled() {
        return a("hereLoggingEnabled", false);
    }

    /**
     * Latitude and longitude are kept as two separate string entries, so a reader needs both.
     */
    public g_2 getLocationCacheLat() {
        return e("locationCacheLat", "");
    }

    public g_2 getLocationCacheLng() {
        return e("locationCacheLng", "");
    }

    public c_2 getDistanceUnit() {
        return c("distanceUnit", 0);
    }

    public b_2 getHereLoggingExpensiveUploads() {
        return a("hereLoggingExpensiveUploads", false);
    }
}
