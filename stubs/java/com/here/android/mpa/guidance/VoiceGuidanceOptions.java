// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): voice settings of guidance.
package com.here.android.mpa.guidance;

import com.here.android.mpa.routing.Maneuver;

import java.util.EnumSet;

public class VoiceGuidanceOptions {
    private VoiceSkin voiceSkin;
    private final EnumSet<Maneuver.Action> silentActions = EnumSet.noneOf(Maneuver.Action.class);

    VoiceGuidanceOptions() {
    }

    public VoiceSkin getVoiceSkin() {
        return voiceSkin;
    }

    /** Takes a skin that is on the device; INVALID_PARAMETERS for null or one not downloaded. */
    public NavigationManager.Error setVoiceSkin(VoiceSkin skin) {
        if (skin == null || !VoiceCatalog.getInstance().isLocalVoiceSkin(skin.getId())) {
            return NavigationManager.Error.INVALID_PARAMETERS;
        }
        voiceSkin = skin;
        return NavigationManager.Error.NONE;
    }

    public void setManeuverVoicePromptEnabled(Maneuver.Action action, boolean enabled) {
        if (enabled) {
            silentActions.remove(action);
        } else {
            silentActions.add(action);
        }
    }

    boolean isManeuverVoicePromptEnabled(Maneuver.Action action) {
        return !silentActions.contains(action);
    }
}
