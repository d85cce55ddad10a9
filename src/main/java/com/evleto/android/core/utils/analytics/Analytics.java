/*
 * Turns app events into Firebase Analytics events. Each track overload builds a Bundle from its
 * model objects, and the single synchronized send gates it by level, adds the shared context and
 * logs it. The shared state is the server log level, the queue of held events, and the current
 * user and restaurant, set by update, updateUser and setRestaurant. update must run once the
 * service data is known, because deferrable events wait in the queue until then. Context keys are
 * added only when an event is actually sent, so held events carry the restaurant and user current
 * at replay, not at tracking.
 */
package com.evleto.android.core.utils.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.login.AuthMode;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event log. Each event has a level (AnalyticsEvent.getLevel); the server's service data
 * sets up to which level events are sent (analytics2LogLevel), and the hidden settings can switch
 * a level on (prefs analytics_level_0..2). Until the server's level is known, deferrable events
 * are held and sent once it arrives; the others are sent at once if their level is on. Events go
 * to Firebase Analytics under their label, with the category, the current restaurant and user,
 * and the server's extra parameters.
 */
public class Analytics {

    public enum Level {
        /**
         * Order matters: a level is on when its ordinal is at most the server's log level.
         */
        LEVEL_0, LEVEL_1, LEVEL_2
    }

    /**
     * Value of logLevel before update; while it holds, deferrable events are queued and only
     * LEVEL_0 counts as on.
     */
    private static final int LEVEL_UNKNOWN = -1;

    private static Analytics instance;

    private FirebaseAnalytics firebaseAnalytics;
    private int logLevel = LEVEL_UNKNOWN;
    /**
     * Held events as [event, category, bundle], in the order they were tracked.
     */
    private final List<Object[]> pending = new ArrayList<>();
    private AnalyticsUser user;
    private Restaurant restaurant;

    private Analytics() {}

    /**
     * Created lazily on first use; synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void track(AnalyticsEvent event) {
        send(event, null, new Bundle());
    }

    public void track(AnalyticsEvent event, EventCategory category, EventParams params) {
        // A null params or properties sends the event with an empty bundle rather than skipping
        // it.
        send(event, category, params != null ? params.toBundle() : new Bundle());
    }

    public void track(AnalyticsEvent event, EventCategory category, AnalyticsProperties properties) {
        send(event, category, properties != null ? properties.toParams().toBundle() : new Bundle());
    }

    public void track(AnalyticsEvent event, EventCategory category, OrderType orderType) {
        Bundle bundle = new Bundle();
        // Null values become an empty string, so the key is always present.
        bundle.putString("Order Type", orderType != null ? orderType.name() : "");
        send(event, category, bundle);
    }

    public void track(AnalyticsEvent event, EventCategory category, Restaurant restaurant) {
        Bundle bundle = new Bundle();
        bundle.putString("Restaurant Name", restaurant != null ? restaurant.getName() : "");
        send(event, category, bundle);
    }

    public void track(AnalyticsEvent event, EventCategory category, MenuNode node) {
        Bundle bundle = new Bundle();
        if (node != null) {
            bundle.putString("Id", node.getId());
            bundle.putString("Name", node.getName());
        }
        send(event, category, bundle);
    }

    /**
     * A menu item viewed at the given position of its section.
     */
    public void track(AnalyticsEvent event, EventCategory category, MenuItem2 item, int position) {
        Bundle bundle = new Bundle();
        if (item != null) {
            bundle.putString("Id", item.getId());
            bundle.putString("Name", item.getName());
        }
        // Position is added even when the item is null.
        bundle.putInt("Position", position);
        send(event, category, bundle);
    }

    /**
     * A line added to or removed from the order: its item and quantity.
     */
    public void track(AnalyticsEvent event, EventCategory category, OrderLine line) {
        Bundle bundle = new Bundle();
        if (line != null) {
            if (line.getMenuItem() != null) {
                bundle.putString("Id", line.getMenuItem().getId());
                bundle.putString("Name", line.getMenuItem().getName());
            }
            bundle.putInt("Quantity", line.getCount());
        }
        send(event, category, bundle);
    }

    /**
     * The app opened from an e-mail link; the link's query (campaign parameters) goes with it.
     */
    public void trackQuery(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("Query", query != null ? query : "");
        send(AnalyticsEvent.OPEN_APP, EventCategory.CUSTOM, bundle);
    }

    public void trackLogin(LoginEvent loginEvent, String userId, AuthMode authMode, String deviceId) {
        // SIGNUP and LOGOUT map to their own events; any other mode, null included, is logged as
        // LOGIN.
        AnalyticsEvent event = authMode == AuthMode.SIGNUP ? AnalyticsEvent.SIGNUP
                : authMode == AuthMode.LOGOUT ? AnalyticsEvent.LOGOUT : AnalyticsEvent.LOGIN;
        Bundle bundle = new Bundle();
        if (loginEvent != null && loginEvent.getMethod() != null) {
            bundle.putString("Method", loginEvent.getMethod());
        }
        bundle.putString("User Id", userId != null ? userId : "");
        bundle.putString("Device Id", deviceId != null ? deviceId : "");
        send(event, EventCategory.AUTH, bundle);
    }

    /**
     * The server's log level and user parameters (service data); held events are sent now.
     */
    public synchronized void update(int logLevel, AnalyticsUser user) {
        this.logLevel = logLevel;
        this.user = user;
        // The queue is copied and cleared before the replay because send adds to it again while
        // the level is unknown: update(-1, user) re-queues every deferrable event instead of
        // changing the list being walked.
        List<Object[]> held = new ArrayList<>(pending);
        pending.clear();
        for (Object[] item : held) {
            send((AnalyticsEvent) item[0], (EventCategory) item[1], (Bundle) item[2]);
        }
    }

    public synchronized void updateUser(UserInfo userInfo) {
        if (user == null) {
            user = new AnalyticsUser(null, userInfo);
        } else {
            // An existing user keeps the server's params; only its UserInfo is replaced.
            user.setUser(userInfo);
        }
    }

    public synchronized void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public boolean isLevelEnabled(Level level) {
        // With logLevel 1, LEVEL_0 and LEVEL_1 are on, and LEVEL_2 is on only if the pref
        // analytics_level_2 is true; with the unknown level -1, max gives 0, so LEVEL_0 stays on.
        return level.ordinal() <= Math.max(logLevel, 0)
                || CoreManager.getBooleanPref("analytics_level_" + level.ordinal(), false);
    }

    private synchronized void send(AnalyticsEvent event, EventCategory category, Bundle bundle) {
        if (logLevel == LEVEL_UNKNOWN && event.isDeferrable()) {
            // The bundle is stored as it is; the context keys are added when update replays it.
            pending.add(new Object[]{event, category, bundle});
            return;
        }
        // Non-deferrable events are decided now, even at the unknown level, and are dropped for
        // good if their level is off.
        if (!isLevelEnabled(event.getLevel())) {
            return;
        }
        if (category != null) {
            bundle.putString("Category", category.name());
        }
        if (restaurant != null) {
            bundle.putString("Restaurant", restaurant.getName());
        }
        if (user != null) {
            if (user.getUser() != null) {
                bundle.putString("User", user.getUser().getDisplayName());
                bundle.putBoolean("Logged In", user.getUser().isLoggedIn());
            }
            if (!TextUtils.isEmpty(user.getParams())) {
                bundle.putString("Params", user.getParams());
            }
        }
        if (firebaseAnalytics == null) {
            // Obtained on the first event that passes the gates, from the application context.
            firebaseAnalytics = FirebaseAnalytics.getInstance(CoreManager.getInstance().getApplication());
        }
        // The event's label is the Firebase event name; the bundle carries the keys set above and
        // those set by the track method.
        firebaseAnalytics.logEvent(event.getLabel(), bundle);
    }
}
