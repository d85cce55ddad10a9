/*
 * Static helpers for int colours: an eight-digit hex text form and its parsing, and filling or
 * checking a two-colour pair.
 */
package com.evleto.android.core.utils;

import android.text.TextUtils;

import com.evleto.android.core.utils.graphics.ColorBitmapProvider;

/**
 * Helpers for colours kept as ints: the stored text form, and pairs of brand colours.
 */
public class ArrayHelper {

    private ArrayHelper() {}

    /**
     * Stored form of a colour: eight hex digits, alpha first, without "#" (for example "FF3366CC").
     */
    public static String formatColor(int color) {
        // %08X prints the int's bits unsigned, so 0xFF3366CC gives FF3366CC and 0 gives 00000000.
        return String.format("%08X", color);
    }

    /**
     * Reads a colour written by formatColor (or a "#"-prefixed one); empty text gives 0.
     */
    public static int parseColor(String value) {
        return TextUtils.isEmpty(value) ? 0 : ColorBitmapProvider.parseColor(value, "\\|");
    }

    /**
     * Fills a missing colour (0) of the pair with the other one.
     */
    public static void normalize(int[] colors) {
        // Needs at least two elements; when both are 0 the pair stays 0.
        if (colors[0] == 0) {
            colors[0] = colors[1];
        } else if (colors[1] == 0) {
            colors[1] = colors[0];
        }
    }

    /**
     * True when both colours of the pair are set.
     */
    public static boolean hasColorPair(int[] colors) {
        // A null or one-element array gives false rather than throwing.
        return colors != null && colors.length >= 2 && colors[0] != 0 && colors[1] != 0;
    }
}
