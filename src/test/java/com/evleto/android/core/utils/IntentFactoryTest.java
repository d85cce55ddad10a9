/*
 * Calls the static IntentFactory helpers and reads what they start through Robolectric's shadow of
 * the application. The browser case checks how the terms URL is built from the settings and the
 * API host. The phone case also checks the analytics event, so it first resets both tracker
 * singletons and gives Analytics a level before the call. The mail case opens the chooser to reach
 * the wrapped send intent and its body.
 */
package com.evleto.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.CallSource;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Intents of the drawer's static pages and feedback mail, and of the restaurant's phone call.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {

    @Test
    public void drawerPagesOpenOnTheApiHost() {
        SettingsLoader.getSettings().setProperty("app.useSsl", "false");
        Intent terms = IntentFactory.createBrowserIntent(CoreUtils.buildTermsUrl());

        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString(), terms.getDataString().startsWith("http://" + CoreUtils.getApiBaseUrl() + "/terms?l="));
        // Links of other sites are opened as given.
        assertEquals("https://127.0.0.1/faq", IntentFactory.createBrowserIntent("https://127.0.0.1/faq").getDataString());
    }

    @Test
    public void phoneCallOpensTheDialerAndIsTrackedWithItsSource() {
        Application app = RuntimeEnvironment.getApplication();
        // The singletons are cleared by reflection so this test sees only its own events, not ones
        // left by an earlier test.
        ReflectionHelpers.setStaticField(Analytics.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAnalytics.class, "instance", null);
        // Analytics holds some events until the server's level is known; setting a level of 2 here
        // lets the call event go out at once.
        Analytics.getInstance().update(2, null);

        IntentFactory.startPhoneCall(app, "+49 30 1111111", new CallSource("Restaurant", null));

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+49 30 1111111", dial.getData().getSchemeSpecificPart());
        // The FirebaseAnalytics instance keeps logged events in its events field, read here by
        // reflection; the newest one is the last element.
        List<Pair<String, Bundle>> events = ReflectionHelpers.getField(FirebaseAnalytics.getInstance(app), "events");
        // The event name is "Call " followed by the source's name, and the source is repeated as
        // the Source parameter.
        assertEquals("Call Restaurant", events.get(events.size() - 1).first);
        assertEquals("Restaurant", events.get(events.size() - 1).second.getString("Source"));
    }

    @Test
    public void feedbackMailCarriesTheAppAndDeviceDetails() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFactory.sendFeedbackEmail(app, "Feedback", IntentFactory.getDeviceInfo(app));

        // The mail is sent through a chooser, so the send intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));
        // The body comes from getDeviceInfo and includes the app's name and the Android version
        // line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android "));
    }
}
