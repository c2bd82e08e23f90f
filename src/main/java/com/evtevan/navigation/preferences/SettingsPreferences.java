/*
 * Typed getters over the private "SettingsPreference" file. Each getter pairs one stored key with
 * the default returned while that key is unset. Navigation, voice, map, tracking, logging and
 * location-cache settings all share this one file. The key string, not the getter name, is what
 * gets saved, so renaming a key leaves values stored under the old one unread.
 */
package com.evtevan.navigation.preferences;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SettingsPreferences extends SharedPreferencesHelper {

    public SettingsPreferences(Context context) {
        super(context.getSharedPreferences("SettingsPreference", Context.MODE_PRIVATE));
    }

    public IntPrefField getNavigationAudioVolume() {
        // Audio volume reads as 1 until something stores another value.
        return intField("navigationAudioVolume", 1);
    }

    public BooleanPrefField getNavigationVoiceEnabled() {
        return booleanField("navigationVoiceEnabled", true);
    }

    public BooleanPrefField getNavigationAudioVolumeMuteExplanation() {
        return booleanField("navigationAudioVolumeMuteExplanation", true);
    }

    public BooleanPrefField getNavigationPauseScreenOff() {
        return booleanField("navigationPauseScreenOff", false);
    }

    public BooleanPrefField getNavigationPauseScreenOffInfo() {
        return booleanField("navigationPauseScreenOffInfo", true);
    }

    public BooleanPrefField getNavigationRealisticView() {
        return booleanField("navigationRealisticView", true);
    }

    public BooleanPrefField getNavigationRotationLock() {
        return booleanField("navigationRotationLock", false);
    }

    public StringPrefField getNavigationStorageLocation() {
        // Storage location starts empty. Readers must handle the empty string before using it as a
        // location.
        return stringField("navigationStorageLocation", "");
    }

    public BooleanPrefField getNavigationStorageTypeInternal() {
        return booleanField("navigationStorageTypeInternal", true);
    }

    public StringPrefField getNavigationVoicePreferredLanguage() {
        // Preferred voice language starts empty until one is chosen and saved.
        return stringField("navigationVoicePreferredLanguage", "");
    }

    public LongPrefField getNavigationVoicePackageId() {
        // Both voice package ids read as -1 while unset, so callers must handle -1 before treating
        // the value as an id.
        return longField("navigationVoicePackageId", -1L);
    }

    public LongPrefField getNavigationVoiceOverridePackage() {
        return longField("navigationVoiceOverridePackage", -1L);
    }

    public IntPrefField getNavigationVoicePreferredGender() {
        // Gender, map theme and distance unit are stored as plain ints that default to 0. Their
        // meaning lives in the code that reads them.
        return intField("navigationVoicePreferredGender", 0);
    }

    public BooleanPrefField getMapPerspective3D() {
        return booleanField("mapPerspective3D", true);
    }

    public BooleanPrefField getMapTrafficEventObjects() {
        return booleanField("mapTrafficEventObjects", true);
    }

    public BooleanPrefField getNavigationSafetySpots() {
        return booleanField("navigationSafetySpots", true);
    }

    public BooleanPrefField getNavigationAlertSpeeding() {
        return booleanField("navigationAlertSpeeding", true);
    }

    public BooleanPrefField getNavigationAutoSkipWaypoints() {
        return booleanField("navigationAutoSkipWaypoints", true);
    }

    public IntPrefField getTrackingInterval() {
        // Tracking interval defaults to 5 and finished-track sharing defaults to 2. Neither is
        // range-checked here.
        return intField("trackingInterval", 5);
    }

    public IntPrefField getSharingFinishedTracks() {
        return intField("sharingFinishedTracks", 2);
    }

    public BooleanPrefField getViewFinishedTracks() {
        return booleanField("viewFinishedTracks", false);
    }

    public BooleanPrefField getOfflineMode() {
        return booleanField("offlineMode", false);
    }

    public BooleanPrefField getQueueDebug() {
        return booleanField("queueDebug", false);
    }

    public IntPrefField getMapTheme() {
        return intField("mapTheme", 0);
    }

    public StringPrefField getLastUploadServiceDone() {
        // Stored as text with an empty default, so readers must handle an empty value.
        return stringField("lastUploadServiceDone", "");
    }

    public BooleanPrefField getHereLoggingEnabled() {
        return booleanField("hereLoggingEnabled", false);
    }

    public StringPrefField getLocationCacheLat() {
        // Cached latitude and longitude are kept as strings, empty until first stored. Readers
        // must parse them and handle the empty case.
        return stringField("locationCacheLat", "");
    }

    public StringPrefField getLocationCacheLng() {
        return stringField("locationCacheLng", "");
    }

    public IntPrefField getDistanceUnit() {
        return intField("distanceUnit", 0);
    }

    public BooleanPrefField getHereLoggingExpensiveUploads() {
        return booleanField("hereLoggingExpensiveUploads", false);
    }

    /**
     * Traffic stays off the map scheme while navigating, even with traffic shown otherwise.
     */
    public BooleanPrefField getHideTrafficInNavigation() {
        return booleanField("hideTrafficInNavigation", false);
    }
}
