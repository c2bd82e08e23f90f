// Stand-in for Play Core's MissingSplitsManagerFactory (com.google.android.play.core.missingsplits),
// which no registry here serves. The app is built as one APK and ships no splits, so no required
// split can be missing: the manager never disables the app.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public final class MissingSplitsManagerFactory {

    private MissingSplitsManagerFactory() {
    }

    public static MissingSplitsManager create(Context context) {
        return () -> false;
    }
}
