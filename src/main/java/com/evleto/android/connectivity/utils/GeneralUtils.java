/*
 * Shared helpers: debug logging that is gated by a global flag, a user-agent string built once
 * from Android Build fields and then cached, and null-to-empty string conversion.
 */
package com.evleto.android.connectivity.utils;

import android.os.Build;
import android.util.Log;

public class GeneralUtils {

    public static boolean debugEnabled;
    public static boolean traceEnabled;

    private static String userAgentCache = null;

    public static void log(String tag, String text) {
        if (debugEnabled) {
            Log.d("HipConnectLib", String.format("%s: %s", tag, text));
        }
    }

    public static String getUserAgent() {
        // The string is built on first use and reused afterwards, in the form
        // Android;Ver:<release>;Model:<model>;Device:<device>;Manufacturer:<maker>;Product:<product>;.
        if(userAgentCache == null) {
            StringBuilder userAgent = new StringBuilder();

            userAgent.append("Android;");
            userAgent.append("Ver:" + Build.VERSION.RELEASE + ";");
            userAgent.append("Model:" + Build.MODEL + ";");
            userAgent.append("Device:" + Build.DEVICE + ";");
            userAgent.append("Manufacturer:" + Build.MANUFACTURER + ";");
            userAgent.append("Product:" + Build.PRODUCT + ";");

            userAgentCache = userAgent.toString();
        }
        return userAgentCache;
    }

    public static String nullToEmpty(String value) {
        return (value != null) ? value : "";
    }
}
