package com.evtevan.navigation.ian;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Typed accessors over the private SharedPreferences file "MapSessionPreferences" (mode 0 is
 * MODE_PRIVATE). The key strings are what is stored, so renaming one loses the saved value.
 */
public final class SessionPreferences extends SharedPreferencesHelper {

    public SessionPreferences(Context context) {
        super(context.getSharedPreferences("MapSessionPreferences", 0));
    }

    public BooleanPrefField getNavigating() {
        return a("navigating", false);
    }

    public IntPrefField getTrackLocalId() {
        // -1 is the default when no track has been stored.
        return c("trackLocalID", -1);
    }

    public BooleanPrefField getTracking() {
        return a("tracking", false);
    }

    public StringPrefField getRouteVersion() {
        return e("routeVersion", "");
    }

    public StringPrefField getRoutePoints() {
        return e("routePoints", "");
    }

    public StringPrefField getMethodSerialized() {
        return e("methodSerialized", "");
    }

    public IntPrefField getMethodType() {
        // Default 0 means no method saved; loadMethod throws for it.
        return c("methodType", 0);
    }

    public IntPrefField getLastManeuverIndex() {
        return c("lastManeuverIndex", 0);
    }

    public BooleanPrefField getNavPaused() {
        return a("navPaused", false);
    }

    public StringPrefField getNavRouteSerialized() {
        return e("navRouteSerialized", "");
    }

    public StringPrefField getMapRouteSerialized() {
        return e("mapRouteSerialized", "");
    }

    public StringPrefField getNavRouteVersion() {
        return e("navRouteVersion", "");
    }

    public StringPrefField getMapRouteVersion() {
        return e("mapRouteVersion", "");
    }
}
