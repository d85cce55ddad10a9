/*
 * Sends real server calls through RequestManager to a local BackendServer and checks how each
 * answer reaches a ResponseListener: parsed data on success, or an error carrying its ErrorType,
 * detail, issues or redirect id. setUp points the app's shared Settings at that server before it
 * builds the RequestManager, and tearDown stops the server after every test. The send helpers
 * issue a request and then pump the Robolectric main looper until the listener has stored a
 * result, because queued callbacks only run when the looper is idled. The offline test skips that
 * pumping, since it reads the result right after execute returns.
 */
package com.evleto.android.connectivity.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.ConnectivityChecker;
import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.CardTokenAdapter;
import com.evleto.android.core.adapters.SessionAdapter;
import com.evleto.android.core.calls.impl.ContentRequestAdapter;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.OrderOptions;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.utils.SettingsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/**
 * The transport every server call takes: RequestManager, the HTTP loader and the response
 * envelope, against the backend stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {


    /**
     * A new server for every test, stopped in tearDown, so no test sees another's state.
     */
    private BackendServer backend;
    private RequestManager requestManager;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer();
        // The app's own settings: the HTTP loader is built once, from the first Settings it is given.
        Settings settings = SettingsLoader.getSettings();
        settings.setProperty("http.server.name", "127.0.0.1:" + backend.start(0));
        settings.setProperty("http.server.context", "/service");
        settings.setProperty("http.server.path", "/jep");
        // Turns SSL off so the loader talks plain HTTP to the local server.
        settings.setProperty("app.useSsl", "false");
        requestManager = new RequestManager(settings, RuntimeEnvironment.getApplication().getCacheDir());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Keeps whichever answer the listener gets. */
    private static ResponseListener into(final Response[] result) {
        // Both callbacks fill the same slot, so callers tell success from failure only through
        // Response.hasError, and a null slot means no answer has come yet.
        return new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                result[0] = response;
            }

            @Override
            public void onError(Response response) {
                result[0] = response;
            }
        };
    }

    private Response send(ServerRequest request) throws InterruptedException {
        // Parses the answer as a Boolean and passes no auth callback.
        return send(request, new BooleanAdapter(), null);
    }

    /**
     * Waits up to about ten seconds (1000 rounds of 10 ms) and returns null if nothing came, which
     * makes the callers' assertions fail. Each round runs the main looper's pending tasks and then
     * sleeps, giving the request time to complete.
     */
    private Response send(ServerRequest request, JsonParser parser, Callback auth) throws InterruptedException {
        Response[] result = new Response[1];
        requestManager.execute(request, into(result), parser, auth);
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void modelReachesTheListenerThroughTheParser() throws Exception {
        // On success, BooleanAdapter turns the server's data into Boolean.TRUE, which the listener
        // receives as the response data.
        ServerRequest request = new ServerRequest("Misc", "suggestRestaurant");
        request.addParam("restName", "Corner Bistro");

        Response response = send(request);

        assertNotNull(response);
        assertTrue(!response.hasError());
        assertEquals(Boolean.TRUE, response.getData());
    }

    @Test
    public void serverErrorsArriveAsTheirErrorType() throws Exception {
        // A malformed address must produce a validation error whose type and detail text come
        // through unchanged.
        ServerRequest request = new ServerRequest("Misc", "registerEmailNotification");
        request.addParam("email", "not-an-address");

        Response response = send(request);

        assertNotNull(response);
        assertTrue(response.hasError());
        assertEquals(ErrorType.SERVER_VALIDATION, response.getError().getErrorType());
        assertEquals("Invalid e-mail address", response.getError().getDetail());
    }

    @Test
    public void offlineRequestsFailAtOnceWithoutTheServer() throws Exception {
        // This checker always reports offline, so execute must fail with
        // SERVER_COMMUNICATION_ERROR on the three-argument overload, and it must do so before
        // returning, without any looper pumping.
        requestManager.setConnectionChecker(new ConnectivityChecker() {
            @Override
            public boolean isOnline() {
                return false;
            }
        });
        Response[] result = new Response[1];
        requestManager.execute(new ServerRequest("Misc", "suggestRestaurant"), into(result), new BooleanAdapter());

        assertNotNull(result[0]);
        assertEquals(ErrorType.SERVER_COMMUNICATION_ERROR, result[0].getError().getErrorType());
    }

    /** An order of r1's branch l1 for one diner: qty of item. */
    private static ServerRequest checkout(String item, int qty) {
        ServerRequest request = new ServerRequest("Order", "checkout");
        request.addParam("rId", "r1");
        request.addParam("locationId", "l1");
        // One diner d1 with one selection; checkout("i3", 5) yields
        // [{"id":"d1","s":[{"itemId":"i3","qty":5}]}].
        request.addParam("selections", "[{\"id\":\"d1\",\"s\":[{\"itemId\":\"" + item + "\",\"qty\":" + qty + "}]}]");
        return request;
    }

    @Test
    public void aStockErrorListsTheItemsSoldOut() throws Exception {
        // Asking for 5 of i3 must produce a STOCK_ERROR whose issues hold one string map per short
        // item, here itemId i3 with qty "3".
        Response response = send(checkout("i3", 5));

        assertEquals(ErrorType.STOCK_ERROR, response.getError().getErrorType());
        Map<String, String> issue = new HashMap<>();
        issue.put("itemId", "i3");
        issue.put("qty", "3");
        assertEquals(Collections.singletonList(issue), response.getError().getIssues());
    }

    @Test
    public void aCardNeeding3DSecureIsAnsweredWithARedirectId() throws Exception {
        // A guest session comes first. SessionAdapter yields an OrderOptions whose key and label
        // become the session and refresh tokens of a UserInfo. The ContentRequestAdapter built
        // from that user is then passed as the auth callback of the two later calls.
        ServerRequest guestRequest = new ServerRequest("User", "createGuestUser");
        guestRequest.addParam("deviceId", "device-3ds");
        OrderOptions session = (OrderOptions) send(guestRequest, new SessionAdapter(), null).getData();
        UserInfo guest = new UserInfo();
        guest.setSessionToken(session.getKey());
        guest.setRefreshToken(session.getLabel());
        ContentRequestAdapter auth = new ContentRequestAdapter(guest);

        ServerRequest addCard = new ServerRequest("Order", "addCard");
        addCard.addParam("rId", "r1");
        addCard.addParam("nonce", "fake-3ds-nonce-4111");
        // The card added with the 3-D Secure nonce comes back through CardTokenAdapter, and its
        // number is sent as the checkout's cardToken.
        CardDetails card = (CardDetails) send(addCard, new CardTokenAdapter(), auth).getData();
        ServerRequest pay = checkout("i1", 1);
        pay.addParam("cardToken", card.getNumber());
        Response response = send(pay, new BooleanAdapter(), auth);

        // Paying with that card must fail as PAYMENT_ERROR with code 1 and a non-empty redirect
        // id.
        assertEquals(ErrorType.PAYMENT_ERROR, response.getError().getErrorType());
        assertEquals(1, response.getError().getCode());
        assertTrue(response.getError().getRedirectId().length() > 0);
    }
}
