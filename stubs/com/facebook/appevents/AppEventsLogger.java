// Stand-in for the Facebook SDK's app events (analytics). Events are kept in memory, in the order
// they were logged, instead of being uploaded.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    private static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Object[] { eventName, null, copy(parameters) });
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Object[] { eventName, valueToSum, copy(parameters) });
    }

    private static Bundle copy(Bundle parameters) {
        return parameters == null ? new Bundle() : new Bundle(parameters);
    }
}
