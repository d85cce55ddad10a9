/*
 * Static helpers send error and info messages to Android's log under one shared tag, and no
 * instance of the class is ever made.
 */
package fwfd.com.fwfsdk.util;

import android.util.Log;

/**
 * Log output of the feature-flag SDK, under one tag.
 */
public class FWFLogger {
    private static final String TAG = "FWF";

    private FWFLogger() {
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }
}
