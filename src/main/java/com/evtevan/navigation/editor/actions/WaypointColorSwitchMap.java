/*
 * Maps the five WaypointColor constants to case numbers 1 to 5 by ordinal, so switch statements
 * can branch on a color. The array has a slot for every constant, and any constant not listed
 * reads 0 and takes the default branch.
 */
package com.evtevan.navigation.editor.actions;

import com.evtevan.navigation.objects.WaypointColor;

// ordinal lookup table for switch statements over WaypointColor
public final class WaypointColorSwitchMap {
    public static final int[] $SwitchMap$com$evtevan$navigation$objects$WaypointColor = new int[WaypointColor.values().length];

    static {
        $SwitchMap$com$evtevan$navigation$objects$WaypointColor[WaypointColor.BLUE.ordinal()] = 1;
        $SwitchMap$com$evtevan$navigation$objects$WaypointColor[WaypointColor.YELLOW.ordinal()] = 2;
        $SwitchMap$com$evtevan$navigation$objects$WaypointColor[WaypointColor.GREEN.ordinal()] = 3;
        $SwitchMap$com$evtevan$navigation$objects$WaypointColor[WaypointColor.RED.ordinal()] = 4;
        $SwitchMap$com$evtevan$navigation$objects$WaypointColor[WaypointColor.ROSE.ordinal()] = 5;
    }
}
