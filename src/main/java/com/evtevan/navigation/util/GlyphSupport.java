/*
 * Reports whether the default Paint can draw a given string; on Android versions before M, where
 * Paint.hasGlyph does not exist, it always answers false.
 */
package com.evtevan.navigation.util;

import android.graphics.Paint;
import android.os.Build;

public class GlyphSupport {

    public static boolean hasGlyph(String glyph) {

        // Paint.hasGlyph arrived in API 23 (M), so older devices skip straight to the final false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Paint emojiTester = new Paint();

            // Any exception thrown by the glyph check counts as "not supported" rather than
            // reaching the caller.
            try {
                return emojiTester.hasGlyph(glyph);
            } catch (Exception ignored) {
                return false;
            }
        }

        return false;
    }
}
