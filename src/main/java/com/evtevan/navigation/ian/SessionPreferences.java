/*
 * Backs the navigation session's persisted state. Each accessor returns a field bound to one key
 * and its default, which callers read with get and write with put. NavigationMethodStore uses the
 * method type and serialized method, and NavigationService polls navigating and navPaused.
 */
package com.evtevan.navigation.ian;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Typed accessors over the private SharedPreferences file "MapSessionPreferences". The key
 * strings are what is stored, so renaming one loses the saved value.
 */
public final class SessionPreferences extends SharedPreferencesHelper {

    public SessionPreferences(Context context) {
        super(context.getSharedPreferences("MapSessionPreferences", Context.MODE_PRIVATE));
    }

    public BooleanPrefField getNavigating() {
        return booleanField("navigating", false);
    }

    public IntPrefField getTrackLocalId() {
        // Returns -1 until a track id has been stored.
        return intField("trackLocalID", -1);
    }

    public BooleanPrefField getTracking() {
        return booleanField("tracking", false);
    }

    public StringPrefField getRouteVersion() {
        return stringField("routeVersion", "");
    }

    public StringPrefField getRoutePoints() {
        return stringField("routePoints", "");
    }

    public StringPrefField getMethodSerialized() {
        return stringField("methodSerialized", "");
    }

    public IntPrefField getMethodType() {
        // The default 0 matches none of the tags NavigationMethodStore accepts, so loading before
        // any save throws.
        return intField("methodType", 0);
    }

    public IntPrefField getLastManeuverIndex() {
        return intField("lastManeuverIndex", 0);
    }

    public BooleanPrefField getNavPaused() {
        // When true, NavigationService leaves its loop and stops, just as it does when navigating
        // is false.
        return booleanField("navPaused", false);
    }

    public StringPrefField getNavRouteSerialized() {
        return stringField("navRouteSerialized", "");
    }

    public StringPrefField getMapRouteSerialized() {
        return stringField("mapRouteSerialized", "");
    }

    public StringPrefField getNavRouteVersion() {
        return stringField("navRouteVersion", "");
    }

    public StringPrefField getMapRouteVersion() {
        return stringField("mapRouteVersion", "");
    }
}
