// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): version of this stand-in.
package com.here.android.mpa.common;

public final class Version {
    private Version() {
    }

    public static String getSdkVersion() {
        return "3.0-standin";
    }
}
