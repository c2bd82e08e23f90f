package com.evtevan.navigation.ian;

import android.content.Context;

import i.a.a.d.b_2;
import i.a.a.d.c_2;
import i.a.a.d.f_2;
import i.a.a.d.g_2;

/**
 * Typed accessors over the private SharedPreferences file "MapSessionPreferences" (mode 0 is
 * MODE_PRIVATE). The key strings are what is stored, so renaming one loses the saved value.
 */
public final class SessionPreferences extends f_2 {

    public SessionPreferences(Context context) {
        super(context.getSharedPreferences("MapSessionPreferences", 0));
    }

    public b_2 getNavigating() {
        return a("navigating", false);
    }

    public c_2 getTrackLocalId() {
        // -1 is the default when no track has been stored.
        return c("trackLocalID", -1);
    }

    public b_2 getTracking() {
        return a("tracking", false);
    }

    public g_2 getRouteVersion() {
        return e("routeVersion", "");
    }

    public g_2 getRoutePoints() {
        return e("routePoints", "");
    }

    public g_2 getMethodSerialized() {
        return e("methodSerialized", "");
    }

    public c_2 getMethodType() {
        // Default 0 means no method saved; loadMethod throws for it.
        return c("methodType", 0);
    }

    public c_2 getLastManeuverIndex() {
        return c("lastManeuverIndex", 0);
    }

    public b_2 getNavPaused() {
        return a("navPaused", false);
    }

    public g_2 getNavRouteSerialized() {
        return e("navRouteSerialized", "");
    }

    public g_2 getMapRouteSerialized() {
        return e("mapRouteSerialized", "");
    }

    public g_2 getNavRouteVersion() {
        return e("navRouteVersion", "");
    }

    public g_2 getMapRouteVersion() {
        return e("mapRouteVersion", "");
    }
}
