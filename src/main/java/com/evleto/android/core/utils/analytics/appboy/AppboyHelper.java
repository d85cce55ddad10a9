/*
 * Static entry points for user registration, user attributes, custom events, order logging, push
 * handling and session control. They take model types such as UserInfo, OrderLine and
 * OrderDetails, plus the UserAttribute and CustomEvent keys. Every method body is empty, so a call
 * has no effect beyond evaluating its arguments, and no order of calls is required.
 */
package com.evleto.android.core.utils.analytics.appboy;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.evleto.android.core.data.OrderDetails;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserInfo;

import java.util.List;

/**
 * AppboyHelper - user attribute and custom event logging; all methods are no-ops
 */

public class AppboyHelper {

    public static void initialize() {
    }

    public static void initializeWithActivity(Application app, Class activityClass) {
    }

    public static void registerUser(Context context, UserInfo user, boolean isNew) {
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void logAttribute(MenuItem2 menuItem) {
    }

    public static void logOrder(Restaurant restaurant, Product product) {
    }

    public static void logUserAttribute(UserAttribute key) {
    }

    public static void setUserAttribute(UserAttribute key, String value) {
    }

    public static void logEvent(CustomEvent name) {
    }

    public static void logItems(List<OrderLine> items) {
    }

    /**
     * Always returns false, so callers receive false for every Firebase RemoteMessage regardless
     * of its contents.
     */
    public static boolean handlePushMessage(Context applicationContext, RemoteMessage message) {
        return false;
    }

    public static void requestFlush() {
    }

    public static void clearSession() {
    }

    public static void onCheckout(OrderDetails orderDetails, UserInfo userInfo, String paymentMethod) {
    }

    public static void onInit(boolean isRegistrationFirst, UserInfo userInfo) {
    }
}
