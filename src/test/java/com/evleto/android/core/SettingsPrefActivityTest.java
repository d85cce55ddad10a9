/*
 * Checks that a server picked in the hidden settings screen is first stored, then applied to the
 * shared Settings on the next application start. The screen stores only the host and port of the
 * chosen URL. Application.onCreate then rewrites the server name, the context path and the SSL
 * flag from that choice.
 */
package com.evleto.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.utils.SettingsLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The hidden settings screen.
 */
public class SettingsPrefActivityTest extends AppTest {

    /** The test server picked in the hidden settings replaces the configured one from the next start. */
    @Test
    public void chosenTestServerIsUsedFromTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = SettingsLoader.getSettings();
        // Saved because onCreate overwrites the context on the shared Settings; the finally block
        // restores it for later tests.
        String context = settings.getString("http.server.context");
        Robolectric.buildActivity(SettingsPrefActivity.class).setup();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_list_key", "http://127.0.0.1:1/test").commit();
        settle();
        assertEquals("127.0.0.1:1", CoreManager.getStringPref("testServerName"));

        try {
            app.onCreate();
            assertEquals("127.0.0.1:1", settings.getString("http.server.name"));
            assertEquals("/test", settings.getString("http.server.context"));
            assertFalse(settings.getBoolean("app.useSsl", true));
        } finally {
            settings.setProperty("http.server.context", context);
        }
    }
}
