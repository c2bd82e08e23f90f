// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): safety spots announced together.
package com.here.android.mpa.guidance;

import java.util.List;

public abstract class SafetySpotNotification {
    public abstract List<SafetySpotNotificationInfo> getSafetySpotNotificationInfos();
}
