/*
 * Tests of the app's start: each launches HomeActivity with the manifest's launch intent against
 * the BackendServer that AppTest sets up, then checks the resulting session state, preferences,
 * dialogs, overlays or started intents. Most checks go through waitFor, because the session's work
 * finishes only after network replies come back on the main looper. The drawer tests share one
 * path: prepare a returning user with a saved address, open the drawer with its toolbar button,
 * tap an entry, wait for the drawer to close and read the activity the entry started.
 */
package com.evleto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.action.Action;
import com.evleto.android.core.action.CodeResult;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.NotificationType;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.qrcode.CaptureActivity;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.utils.SettingsLoader;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Jobs of the start: the Application and the launcher activity as Android starts them, against
 * the backend stand-in.
 */
public class StartTest extends AppTest {

    private static CheckoutScreen session() {
        // Every check reads app state through the session held by the CoreManager singleton.
        return CoreManager.getInstance().getSession();
    }

    private Activity launchHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity built is always HomeActivity; only the intent comes from the manifest.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(HomeActivity.class, intent).get();
    }

    /** The toolbar's drawer button, as a person sees it in the corner. */
    private static View navigationButton(Toolbar toolbar) {
        // The first ImageButton child is taken; with none the result is null, which tap reports as
        // no such view.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** The frames a device draws while the drawer slides (they move it); true once it is open or closed as asked. */
    private boolean drawerIs(final Activity home, final boolean open) throws Exception {
        final View screen = home.getWindow().getDecorView();
        // One bitmap is drawn into on every poll, so each check also draws a frame and moves the
        // drawer's slide on.
        final Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        final DrawerLayout drawer = home.findViewById(com.evleto.android.core.R.id.sp_drawer_layout);
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.draw(new Canvas(frame));
                // Open and visible must both match, because during a slide the drawer is visible
                // without being open, so closed means fully hidden too.
                return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
            }
        });
    }

    /** The start opens the session, sets the version and loads the service data. */
    @Test
    public void startOpensTheSessionWithTheServiceData() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EvleToApplicationImpl);
        Activity home = launchHome();

        assertFalse(home.isFinishing());
        assertEquals(session().getVersion(), SettingsLoader.getSettings().getAppVersion());
        assertEquals(session().getVersion(), CoreManager.getStringPref("appVersionName"));
        // The restaurant language arrives with the service data, so a non-null value shows the
        // loading has finished.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return session().getDelivery().getRestaurantLanguage() != null;
            }
        }));
    }

    /** When the server can't be reached the blocking limited-access overlay covers the home; its button opens the link. */
    @Test
    public void unreachableServerShowsTheLimitedScreen() throws Exception {
        // The server is stopped before the launch, so every call of the start fails to connect.
        backend.stop();
        // The device's clock at today's date (Robolectric's starts in 1970): the app's rule reads the year.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        final Activity home = launchHome();

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View overlay = home.findViewById(com.evleto.android.core.R.id.df_lormevo);
                return overlay != null && overlay.isShown();
            }
        }));
        // Earlier started activities are cleared so the next one read is the one the overlay's tap
        // starts.
        shadowOf(home).clearNextStartedActivities();
        tap(home.findViewById(com.evleto.android.core.R.id.df_lormevo));
        // Only the action of the started intent is checked, not its address.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    /** A claimed place that asks for a newer app version gets the upgrade prompt instead of its menu. */
    @Test
    public void placeNeedingANewerAppPromptsTheUpgrade() throws Exception {
        launchHome();
        // The code goes straight to the session's dispatcher, with null as its second argument and
        // callbacks that ignore the outcome; the dialog is the only result checked.
        session().getCodeDispatcher().dispatch(new CodeResult("HTTP://QR.EXAMPLE/GREEN-ALEX"), null, new Action.ProcessingCallback() {
            public void onProcessingFinished(boolean handled) {
            }

            public void onProcessingError(ApiException e) {
            }
        });

        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The latest dialog must both be a ConfirmDialog and still be showing.
                return ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }));
    }

    /** A user with push on gets the Firebase token registered with the server. */
    @Test
    public void pushUserRegistersTheDevice() throws Exception {
        // The flags are set before the launch, so the start sees push as turned on.
        session().getCart().setFlags(NotificationType.PUSH.getCode());
        launchHome();

        // The token read from Firebase's instance id must end up stored under the registration_id
        // preference.
        final String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return token.equals(CoreManager.getStringPref("registration_id"));
            }
        }));
    }

    /** Going offline pauses the retry queue and calls fail at once with a communication error. */
    @Test
    public void offlineCallsFailWithoutTheServer() throws Exception {
        launchHome();
        // retrying is read by reflection from the object getCurrency returns, and it is true after
        // a normal start.
        assertTrue((Boolean) ReflectionHelpers.getField(session().getCurrency(), "retrying"));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network together with the connectivity broadcast is how the app learns it has
        // gone offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();

        assertFalse((Boolean) ReflectionHelpers.getField(session().getCurrency(), "retrying"));
        final Response[] result = new Response[1];
        // Both callbacks store the response, so the test can tell whether any answer came back at
        // all.
        session().getAuthState().execute(new ServerRequest("Misc", "suggestRestaurant"), new ResponseListener() {
            public void onSuccess(Response response) {
                result[0] = response;
            }

            public void onError(Response response) {
                result[0] = response;
            }
        }, new BooleanAdapter());
        settle();

        assertNotNull(result[0]);
        // The error type shows the call failed inside the app instead of waiting on the server.
        assertEquals(ErrorType.SERVER_COMMUNICATION_ERROR, result[0].getError().getErrorType());
    }

    /** The session start classifies the device once and keeps the class. */
    @Test
    public void startStoresThePerformanceClass() throws Exception {
        launchHome();

        // The default of -1 tells a missing preference apart; the stored class must be 0, 1 or 2
        // and equal the analytics' copy.
        int performanceClass = CoreManager.getIntPref("performanceClass", -1);
        assertTrue(performanceClass >= 0 && performanceClass <= 2);
        assertEquals(performanceClass, session().getAnalytics().getPerformanceClass());
    }

    /** A returning user's home (the drawer stays closed during the onboarding), the drawer opened by its button. */
    private Activity homeWithTheDrawerOpen() throws Exception {
        // Marking the overview as shown skips the onboarding, during which the drawer stays
        // closed.
        CoreManager.putBooleanPref("overview_displayed", true);
        Address address = new Address("Berlin", "Torstrasse", "1", Address.LocationType.USER_ADDRESS);
        address.setLatitude(52.527);
        address.setLongitude(13.404);
        session().getLocationManager().saveSession(address);
        Activity home = launchHome();
        // Cleared so the next started activity that callers read is the one a drawer entry starts.
        shadowOf(home).clearNextStartedActivities();

        tap(navigationButton((Toolbar) home.findViewById(com.evleto.android.core.R.id.bs_action_bar)));
        assertTrue(drawerIs(home, true));
        return home;
    }

    /** Taps a drawer entry: the drawer closes, then the entry starts what it opens, returned here. */
    private Intent drawerEntry(int entry) throws Exception {
        Activity home = homeWithTheDrawerOpen();
        // The entry is looked up on the home activity, and tap fails if it is hidden, disabled or
        // off-screen.
        tap(home.findViewById(entry));
        assertTrue(drawerIs(home, false));
        // Read only after the drawer has closed, since the entry starts its activity after the
        // close.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The drawer's Restaurants entry brings the diner back to the home screen. */
    @Test
    public void drawerRestaurantsOpensTheHome() throws Exception {
        assertEquals(HomeActivity.class.getName(), drawerEntry(com.evleto.android.core.R.id.nd_restaurants).getComponent().getClassName());
    }

    /** From the drawer: Scan a code opens the QR scanner. */
    @Test
    public void drawerScanOpensTheScanner() throws Exception {
        assertEquals(CaptureActivity.class.getName(), drawerEntry(com.evleto.android.core.R.id.nd_scan_code).getComponent().getClassName());
    }

    /** The drawer's Share the app entry offers the app's share text, with the link to its store page, to the apps that send text. */
    @Test
    public void drawerShareSharesTheApp() throws Exception {
        // The started intent wraps the send intent in EXTRA_INTENT, and the wrapped one is the one
        // checked.
        Intent send = drawerEntry(com.evleto.android.core.R.id.nd_share_app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SettingsLoader.getAppConfig().getShareText(), send.getStringExtra(Intent.EXTRA_TEXT));
        String page = "https://play.google.com/store/apps/details?id=" + RuntimeEnvironment.getApplication().getPackageName();
        // The text must end with a space followed by the store's details page whose id is the
        // app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + page));
    }

    /** The drawer's terms link opens the terms page of the API host in the browser. */
    @Test
    public void drawerTermsLinkOpensTheTermsPage() throws Exception {
        Activity home = homeWithTheDrawerOpen();
        tap(home.findViewById(com.evleto.android.core.R.id.nd_terms_link));

        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri uri = page.getData();
        assertEquals(SettingsLoader.getSettings().getString("http.server.name"), uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/terms"));
    }
}
