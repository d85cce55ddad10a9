package com.evleto.android.connectivity.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evleto.android.connectivity.ConnectivityChecker;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.utils.SettingsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/**
 * The transport every server call takes: RequestManager, the HTTP loader and the response
 * envelope, against the backend stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {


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
        settings.setProperty("app.useSsl", "false");
        requestManager = new RequestManager(settings, RuntimeEnvironment.getApplication().getCacheDir());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Keeps whichever answer the listener gets. */
    private static ResponseListener into(final Response[] result) {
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
        Response[] result = new Response[1];
        requestManager.execute(request, into(result), new BooleanAdapter());
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test
    public void modelReachesTheListenerThroughTheParser() throws Exception {
        ServerRequest request = new ServerRequest("Misc", "suggestRestaurant");
        request.addParam("restName", "Corner Bistro");

        Response response = send(request);

        assertNotNull(response);
        assertTrue(!response.hasError());
        assertEquals(Boolean.TRUE, response.getData());
    }

    @Test
    public void serverErrorsArriveAsTheirErrorType() throws Exception {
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
}
