/*
 * Holds two ordinal lookup tables over NavTab for switch statements. The first numbers MAP,
 * WAYPOINTS_LIST, SEARCH, FAVORITES_LIST and SETTINGS as 1 to 5. The second numbers only MAP and
 * SEARCH, as 1 and 2, so every other tab reads 0 there and takes the default branch.
 */
package com.evtevan.navigation.editor.mvp.view;

// ordinal lookup tables for switch statements over Screen
public final class ScreenSwitchMap {
    public static final int[] $SwitchMap$com$evtevan$navigation$editor$view$Screen = new int[NavTab.values().length];
    public static final int[] $SwitchMap$com$evtevan$navigation$editor$view$Screen$;

    static {
        // The MAP and SEARCH constants are kept in locals so the second table can reuse them.
        NavTab map = NavTab.MAP;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen[map.ordinal()] = 1;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen[NavTab.WAYPOINTS_LIST.ordinal()] = 2;
        NavTab search = NavTab.SEARCH;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen[search.ordinal()] = 3;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen[NavTab.FAVORITES_LIST.ordinal()] = 4;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen[NavTab.SETTINGS.ordinal()] = 5;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen$ = new int[NavTab.values().length];
        $SwitchMap$com$evtevan$navigation$editor$view$Screen$[map.ordinal()] = 1;
        $SwitchMap$com$evtevan$navigation$editor$view$Screen$[search.ordinal()] = 2;
    }
}
