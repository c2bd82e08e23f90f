package com.evtevan.navigation.util;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

public final class ShortcutUtils_ {

    private Context context_;

    private ShortcutUtils_(Context context) {
        context_ = context;
    }

    public static ShortcutUtils_ getInstance_(Context context) {
        return new ShortcutUtils_(context);
    }

    /**
     * Tells the launcher the shortcut with this id was used, so it can rank it. Launcher
     * shortcuts exist from API 25 on.
     */
    public void reportShortcutUsed(String shortcutId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context_.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.reportShortcutUsed(shortcutId);
            }
        }
    }
}
