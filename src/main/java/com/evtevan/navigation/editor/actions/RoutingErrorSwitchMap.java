/*
 * Maps RoutingError constants to small case numbers by ordinal, for switch statements, in two
 * separate tables. The first numbers eight routing failure constants 1 to 8. The second marks only
 * NONE with 1. Both arrays are sized by values().length, so every ordinal has a slot. Any constant
 * not assigned keeps Java's default 0, which matches no case and takes the default branch.
 */
package com.evtevan.navigation.editor.actions;

import com.here.android.mpa.routing.RoutingError;

// ordinal lookup tables for switch statements over RoutingError
public final class RoutingErrorSwitchMap {
    public static final int[] $SwitchMap$com$here$android$mpa$routing$RoutingError = new int[RoutingError.values().length];
    public static final int[] $SwitchMap$com$here$android$mpa$routing$RoutingError$;

    static {
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.NETWORK_COMMUNICATION.ordinal()] = 1;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.NO_CONNECTIVITY.ordinal()] = 2;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.GRAPH_DISCONNECTED.ordinal()] = 3;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.INSUFFICIENT_MAP_DATA.ordinal()] = 4;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.VIOLATES_OPTIONS.ordinal()] = 5;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.CANNOT_DO_PEDESTRIAN.ordinal()] = 6;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.GRAPH_DISCONNECTED_CHECK_OPTIONS.ordinal()] = 7;
        $SwitchMap$com$here$android$mpa$routing$RoutingError[RoutingError.NO_END_POINT_CHECK_OPTIONS.ordinal()] = 8;
        // The second table is final with no initializer, so it must be assigned exactly once here
        // before it is filled.
        $SwitchMap$com$here$android$mpa$routing$RoutingError$ = new int[RoutingError.values().length];
        $SwitchMap$com$here$android$mpa$routing$RoutingError$[RoutingError.NONE.ordinal()] = 1;
    }
}
