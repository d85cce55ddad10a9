/*
 * Checks when Analytics passes events on to FirebaseAnalytics. The before step clears both
 * singletons, so every test starts with no server level known and an empty event list. The tests
 * call track and update, then read the events field of the FirebaseAnalytics instance by
 * reflection, either as name strings or with their bundles.
 */
package com.evleto.android.core.utils.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;

import com.evleto.android.core.CoreManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * When the app's events reach the analytics tracker: the server's log level (service data), the
 * events held until it is known, and the levels switched on in the hidden settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {

    @Before
    public void freshTrackers() {
        ReflectionHelpers.setStaticField(Analytics.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAnalytics.class, "instance", null);
    }

    /**
     * Gives the events that actually reached FirebaseAnalytics, in the order they were logged.
     */
    private static List<Pair<String, Bundle>> logged() {
        return ReflectionHelpers.getField(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()), "events");
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : logged()) {
            names.add(event.first);
        }
        return names;
    }

    @Test
    public void deferrableEventsWaitForTheServersLevel() {
        Analytics analytics = Analytics.getInstance();
        analytics.track(AnalyticsEvent.ADD_TO_ORDER, EventCategory.ITEM, new EventParams().put("Id", "i1"));
        // Open App goes out at once even though no level is known yet, while Add to Order is held
        // back.
        analytics.track(AnalyticsEvent.OPEN_APP);
        assertEquals("[Open App]", names().toString());

        // Once a level is known, the held event is sent after the ones already logged, so it ends
        // up second.
        analytics.update(0, null);

        assertEquals("[Open App, Add to Order]", names().toString());
        Bundle held = logged().get(1).second;
        assertEquals("i1", held.getString("Id"));
        // The params given to track are kept while the event is held, and the category is added as
        // the Category string.
        assertEquals("ITEM", held.getString("Category"));
    }

    @Test
    public void eventsAboveTheServersLevelGoOnlyWhenSwitchedOn() {
        Analytics analytics = Analytics.getInstance();
        analytics.update(0, null);
        analytics.track(AnalyticsEvent.VIEW_MENU_CATEGORY);
        // With level 0, View Menu Category is dropped rather than held: after the switch only one
        // copy is logged.
        assertEquals("[]", names().toString());

        // This hidden-settings switch lets the level-1 event through even though the server's
        // level is 0.
        CoreManager.putBooleanPref("analytics_level_1", true);
        analytics.track(AnalyticsEvent.VIEW_MENU_CATEGORY);

        assertEquals("[View Menu Category]", names().toString());
    }
}
