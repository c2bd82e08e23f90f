package com.evtevan.navigation.ian.dialog;

import android.content.Context;

/**
 * Builds the transport mode choice shown before a free drive starts.
 */
public final class NavigationChoicesView extends TransportModeView {

    private NavigationChoicesView(Context context) {
        super(context);
    }

    public static TransportModeView create(Context context) {
        return new NavigationChoicesView(context);
    }
}
