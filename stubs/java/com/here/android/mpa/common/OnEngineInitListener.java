// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): engine start callback.
package com.here.android.mpa.common;

public interface OnEngineInitListener {
    enum Error { NONE, MISSING_APP_CONTEXT }

    void onEngineInitializationCompleted(Error error);
}
