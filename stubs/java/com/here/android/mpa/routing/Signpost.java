// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): exit signs at a maneuver. The stand-in
// has no road data, so its maneuvers carry none.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class Signpost {
    public static class LocalizedLabel {
        private final String text;

        public LocalizedLabel(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final String exitNumber;
    private final List<LocalizedLabel> exitDirections;

    public Signpost(String exitNumber, List<LocalizedLabel> exitDirections) {
        this.exitNumber = exitNumber;
        this.exitDirections = new ArrayList<>(exitDirections);
    }

    public String getExitNumber() {
        return exitNumber;
    }

    public List<LocalizedLabel> getExitDirections() {
        return new ArrayList<>(exitDirections);
    }
}
