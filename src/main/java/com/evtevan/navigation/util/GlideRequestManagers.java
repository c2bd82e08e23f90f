/*
 * Returns Glide's request manager for a context, cast to this app's GlideRequestManager type.
 */
package com.evtevan.navigation.util;

import android.content.Context;

public final class GlideRequestManagers {

    public static GlideRequestManager getRequestManager(Context context) {
        return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
