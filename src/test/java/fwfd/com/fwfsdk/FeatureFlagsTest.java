package fwfd.com.fwfsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import backend.BackendServer;
import fwfd.com.fwfsdk.manager.FWFDataManager;
import fwfd.com.fwfsdk.manager.FWFFeatureManager;
import fwfd.com.fwfsdk.manager.callback.FWFFeatureCallback;
import fwfd.com.fwfsdk.model.db.FWFConfig;
import fwfd.com.fwfsdk.model.db.FWFFallback;
import fwfd.com.fwfsdk.model.db.FWFFeature;
import fwfd.com.fwfsdk.model.db.FWFResult;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        FWFConfig.getInstance().setApiUrl("http://127.0.0.1:" + backend.start(0) + "/flags/");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private FWFResult fetch(String key, String token, FWFFallback fallback) throws InterruptedException {
        final FWFResult[] result = new FWFResult[1];
        FWFFeatureManager.getVariationFromApi(context, key, 1, token, fallback, new FWFFeatureCallback() {
            @Override
            public void onFwfResponse(FWFResult r) {
                result[0] = r;
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void variationComesFromTheApiAndStaysInTheCacheWithTheNetworkGone() throws Exception {
        FWFResult result = fetch("show_recent_items", "user-1", new FWFFallback(FWFFallback.FallbackTypes.FROM_VALUE, false));
        assertEquals(Boolean.TRUE, result.getVariation());

        backend.stop();
        FWFFeature cached = FWFDataManager.getInstance().getSubscribedFeature(context, "show_recent_items", "user-1");
        assertEquals(Boolean.TRUE, cached.getVariation());
        assertTrue(cached.isValid());
        // another user's token is another cache entry
        assertNull(FWFDataManager.getInstance().getSubscribedFeature(context, "show_recent_items", "user-2"));
    }

    @Test
    public void afterAnOutageTheStoredVariationIsTheFallback() throws Exception {
        FWFFallback fromDb = new FWFFallback(FWFFallback.FallbackTypes.FROM_DB, false);
        assertEquals(Boolean.TRUE, fetch("show_recent_items", "user-1", fromDb).getVariation());

        backend.stop();
        FWFResult result = fetch("show_recent_items", "user-1", fromDb);
        assertEquals(Boolean.TRUE, result.getVariation());
        assertEquals("LAST_VARIATION_FALLBACK", result.getExplanation().get("kind").getAsString());
    }

    @Test
    public void unknownFeatureGivesTheFallbackValue() throws Exception {
        FWFResult result = fetch("no_such_flag", "user-1", new FWFFallback(FWFFallback.FallbackTypes.FROM_VALUE, "plain"));
        assertEquals("plain", result.getVariation());
        assertEquals("VALUE_FALLBACK", result.getExplanation().get("kind").getAsString());
    }

    @Test
    public void storedVariationExpiresAfterTheConfiguredTime() {
        FWFFeature feature = new FWFFeature("menu_columns", "user-1", 1, "none");
        FWFConfig.getInstance().setFeatureExpirationTime(15 * 60);
        feature.setDate(Calendar.getInstance().getTimeInMillis() - 14 * 60 * 1000);
        assertTrue(feature.isValid());
        feature.setDate(Calendar.getInstance().getTimeInMillis() - 16 * 60 * 1000);
        assertFalse(feature.isValid());
    }
}
