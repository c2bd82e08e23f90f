// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): safety spots announced together.
package com.here.android.mpa.guidance;

import java.util.ArrayList;
import java.util.List;

public class SafetySpotNotification {
    private final List<SafetySpotNotificationInfo> infos;

    public SafetySpotNotification(List<SafetySpotNotificationInfo> infos) {
        this.infos = new ArrayList<>(infos);
    }

    public List<SafetySpotNotificationInfo> getSafetySpotNotificationInfos() {
        return new ArrayList<>(infos);
    }
}
