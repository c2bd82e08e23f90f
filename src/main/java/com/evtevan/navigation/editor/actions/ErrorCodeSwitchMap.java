package com.evtevan.navigation.editor.actions;

import com.here.android.mpa.search.ErrorCode;

// ordinal lookup table for switch statements over ErrorCode
public final class ErrorCodeSwitchMap {
    /**
     * Indexed by ordinal. Every constant except NONE holds 0 and falls to the switch's default.
     */
    public static final int[] $SwitchMap$com$here$android$mpa$search$ErrorCode = new int[ErrorCode.values().length];

    static {
        $SwitchMap$com$here$android$mpa$search$ErrorCode[ErrorCode.NONE.ordinal()] = 1;
    }
}
