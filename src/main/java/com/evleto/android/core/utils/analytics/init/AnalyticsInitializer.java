/*
 * Static analytics setup entry points. As written, each method body is empty, so calls return
 * without doing anything.
 */
package com.evleto.android.core.utils.analytics.init;

import android.content.Context;

import com.evleto.android.core.model.UserInfo;

public class AnalyticsInitializer {
    public static void initialize(Context context) {
    }

    public static void identifyUser(UserInfo userInfo) {
    }

    public static void runWhenReady(Runnable runnable) {
    }
}
