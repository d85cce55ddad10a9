/*
 * Turns each 0..255 value of the spec into a percentage and joins the results with "|", writing
 * whole percentages without a fraction.
 */
package com.evleto.android.core.utils;

/**
 * Text form of a plate spec, as Branding reads it back: "|"-separated percentages of the 0..255
 * values (for example [255.0, 127.5] gives "100|50").
 */
public class PlateSpecUtils {

    private PlateSpecUtils() {}

    public static String encode(float[] spec) {
        if (spec == null) {
            // Null gives an empty string, and so does an empty array, since the loop then appends
            // nothing.
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < spec.length; i++) {
            if (i > 0) {
                builder.append('|');
            }
            float percent = spec[i] * 100.0f / 255.0f;
            // Whole results are written as integers; the others keep the float's fraction, so a
            // value of 100 gives a decimal near 39.2.
            if (percent == Math.round(percent)) {
                builder.append(Math.round(percent));
            } else {
                builder.append(percent);
            }
        }
        return builder.toString();
    }
}
