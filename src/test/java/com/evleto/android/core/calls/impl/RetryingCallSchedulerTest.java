/*
 * Checks that a call queued on a scheduler that was started but never resumed is kept in
 * RequestStorage in the server database. A second scheduler must then send it after a restart. The
 * first scheduler is started, given the call and stopped. The second registers a BaseCall for the
 * same module and method, which supplies the parser and success handler for the stored request,
 * and it sends only once resumed. Both schedulers share one RequestManager built from the app's
 * settings.
 */
package com.evleto.android.core.calls.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.RequestStorage;
import com.evleto.android.core.utils.SettingsLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The retry queue of fire-and-forget calls lives in ServerStorageDb: a call left unsent when the
 * app stops is sent, with its parameters, by the scheduler of the next start.
 */
public class RetryingCallSchedulerTest extends AppTest {

    @Test
    public void aCallLeftInTheQueueIsSentAfterARestart() throws Exception {
        final RequestStorage storage = new RequestStorage(ApplicationStorage.getInstance().getServerDb());
        RequestManager transport = new RequestManager(SettingsLoader.getSettings(), RuntimeEnvironment.getApplication().getCacheDir());

        // Started but never resumed, as without a network: the call is only stored.
        RetryingCallScheduler before = new RetryingCallScheduler(transport);
        before.start();
        ServerRequest call = new ServerRequest("Misc", "suggestRestaurant");
        call.addParam("restName", "Corner Bistro");
        before.enqueue(call);
        // Storing happens asynchronously; waiting for one stored id proves the call reached the
        // database before stop.
        assertTrue(waitFor(() -> storage.getRequestIds().size() == 1));
        before.stop();

        final Response[] sent = new Response[1];
        RetryingCallScheduler after = new RetryingCallScheduler(transport);
        // Registering Misc/suggestRestaurant gives the new scheduler a BooleanAdapter for parsing
        // and an onSuccess handler that keeps the response.
        after.register(new BaseCall("Misc", "suggestRestaurant") {
            @Override
            public JsonParser getParser() {
                return new BooleanAdapter();
            }

            @Override
            public void onSuccess(Response response) {
                sent[0] = response;
            }
        });
        after.start();
        // Only after resume does sending begin; start alone left the first call unsent.
        after.resume();

        // Success together with an emptied queue shows the stored call was sent and then removed.
        assertTrue(waitFor(() -> sent[0] != null && storage.getRequestIds().isEmpty()));
        assertEquals(Boolean.TRUE, sent[0].getData());
        after.stop();
    }
}
