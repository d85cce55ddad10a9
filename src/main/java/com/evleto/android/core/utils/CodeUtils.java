/*
 * Helpers that test a claimed code for the QR link prefix and cut a link down to its last path
 * segment.
 */
package com.evleto.android.core.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Helpers for the codes claimed from QR codes and links ("HTTP://QR.EXAMPLE/<code>",
 * "HTTP://SHORT.EXAMPLE/<code>").
 */
public class CodeUtils {

    private static final String QR_PREFIX = "HTTP://QR.EXAMPLE/";

    private CodeUtils() {}

    /**
     * True for the platform's own table codes (QR.EXAMPLE links), which the server resolves.
     */
    public static boolean isHipdinCode(String code) {
        return code != null && code.trim().toUpperCase(Locale.US).startsWith(QR_PREFIX);
    }

    /**
     * The code itself: the last path segment of a code link, or the text as given when it is not
     * a link; null stays null.
     */
    public static String parseCode(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        String code = value.trim();
        while (code.endsWith("/")) {
            code = code.substring(0, code.length() - 1);
        }
        int slash = code.lastIndexOf('/');
        return slash >= 0 ? code.substring(slash + 1) : code;
    }
}
