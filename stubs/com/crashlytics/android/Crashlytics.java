// Stand-in for Fabric Crashlytics (its repository is unreachable). The custom keys that would be
// attached to crash reports are kept in memory.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> keys = new HashMap<String, String>();

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
