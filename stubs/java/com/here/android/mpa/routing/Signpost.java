// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): exit signs at a maneuver. The stand-in
// has no road data, so its maneuvers carry none.
package com.here.android.mpa.routing;

import java.util.List;

public abstract class Signpost {
    public abstract static class LocalizedLabel {
        public abstract String getText();
    }

    public abstract String getExitNumber();

    public abstract List<LocalizedLabel> getExitDirections();
}
