// Stand-in for Play Core's MissingSplitsManager (com.google.android.play.core.missingsplits), which
// no registry here serves: tells whether required APK splits are missing and then disables the app.
package com.google.android.play.core.missingsplits;

public interface MissingSplitsManager {

    /** True when required splits are missing and the app is being disabled. */
    boolean disableAppIfMissingRequiredSplits();
}
