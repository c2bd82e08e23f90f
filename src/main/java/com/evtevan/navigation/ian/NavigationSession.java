/*
 * Concrete method store whose only construction path, create, builds the session preferences from
 * a context, so loading and saving work immediately.
 */
package com.evtevan.navigation.ian;

import android.content.Context;

public final class NavigationSession extends NavigationMethodStore {

    private Context context;

    private NavigationSession(Context context) {
        this.context = context;
        initPreferences();
    }

    public static NavigationSession create(Context context) {
        return new NavigationSession(context);
    }

    private void initPreferences() {
        preferences = new SessionPreferences(context);
    }

}
