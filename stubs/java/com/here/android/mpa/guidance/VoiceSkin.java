// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): a voice stored on the device.
package com.here.android.mpa.guidance;

public class VoiceSkin {
    private final VoicePackage voicePackage;

    VoiceSkin(VoicePackage voicePackage) {
        this.voicePackage = voicePackage;
    }

    public long getId() {
        return voicePackage.getId();
    }
}
