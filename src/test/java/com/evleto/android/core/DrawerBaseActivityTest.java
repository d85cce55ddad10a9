/*
 * Checks when drawer screens ask to restart the app by starting HomeActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. The cases covered are a recreation after a process kill with a saved
 * session, a stale sign-in confirmed in an alert, and a return after two idle hours, all under a
 * cap of five restarts per process. restartOf drains the intents a screen has started and picks
 * the restart out of them. The static restartCount is zeroed before each test so that every test
 * behaves as a fresh process.
 */
package com.evleto.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Pair;

import com.evleto.android.AppTest;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.home.DefaultPlaceListProvider;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import backend.Accounts;
import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * The drawer screens' start: restore after a process kill, idle restart.
 */
public class DrawerBaseActivityTest extends AppTest {

    @Before
    public void newProcess() {
        // restartCount is static and lives as long as the JVM; without this reset, the
        // five-restart cap would carry over from one test to the next.
        ReflectionHelpers.setStaticField(DrawerBaseActivity.class, "restartCount", 0);
    }

    /** The restart the screen asked for: HomeActivity on top of a cleared task, or null. */
    private static Intent restartOf(Activity activity) {
        Intent intent;
        // getNextStartedActivity removes each intent as it reads it, so one call consumes
        // everything up to and including the restart, and a later call only sees intents started
        // afterwards.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && HomeActivity.class.getName().equals(intent.getComponent().getClassName())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                return intent;
            }
        }
        return null;
    }

    private static void saveSession() {
        // Leaves restaurant r1 and location l1 in the preferences, the session a recreated screen
        // would find.
        CoreManager.putStringPref("LastAccessedRestaurant", "r1");
        CoreManager.putStringPref("LastAccessedLocationId", "l1");
    }

    /** A screen recreated after a process kill, with a saved session but no state, restarts the app. */
    @Test
    public void screenRecreatedAfterKillRestartsTheApp() throws Exception {
        saveSession();
        // Only create runs, with no saved instance state, as when a screen comes back in a new
        // process.
        Activity screen = Robolectric.buildActivity(CheckoutActivity.class).create().get();

        assertNotNull(restartOf(screen));
    }

    /**
     * After a kill on the restaurant screen Android recreates it with its intent; it asks for
     * the restart and loads nothing of the lost session.
     */
    @Test
    public void restaurantScreenRecreatedAfterKillRestartsTheApp() throws Exception {
        Address address = new Address("Berlin", "Torstrasse", "1", Address.LocationType.USER_ADDRESS);
        address.setLatitude(52.527);
        address.setLongitude(13.404);
        // A real branch list for a pickup address gives createRestaurantIntent a branch in the
        // same form the app itself would pass.
        Task<Pair<List<Branch>, Integer>> places = new DefaultPlaceListProvider().loadPlaces(OrderType.PICKUP, address, null,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> places.isCompleted()));
        Intent intent = IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(), places.getResult().first.get(0),
                address, OrderType.PICKUP, "nearby");
        intent.putExtra("code_claimed", true);
        saveSession();

        // setup drives the screen through create, start and resume before the started intents are
        // read.
        Activity screen = Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
        settle();

        assertNotNull(restartOf(screen));
    }

    /** Rule: at most five restarts per process, so a state that never loads can't loop. */
    @Test
    public void restartsStopAfterFive() throws Exception {
        saveSession();
        int restarts = 0;
        // Seven recreations against a cap of five: the first five find a restart and the last two
        // do not, so the count is exactly 5.
        for (int i = 0; i < 7; i++) {
            if (restartOf(Robolectric.buildActivity(CheckoutActivity.class).create().get()) != null) {
                restarts++;
            }
        }
        assertEquals(5, restarts);
    }

    /**
     * A signed call answered with the server's authentication error (the diner signed in on
     * another phone) logs the diner out; the next screen shows the alert, whose OK restarts the app.
     */
    @Test
    public void staleSignInShowsTheAlertThenRestarts() throws Exception {
        signUpDiner();
        // The account is signed in on another device at the backend, so the next refresh gets the
        // server's authentication error.
        Accounts.signInElsewhere(backend, "ann@example.org");
        Task<UserInfo> refresh = CoreManager.getInstance().getSession().getSessionService().refreshUser(new CancellationTokenSource().getToken());
        assertTrue(waitFor(refresh::isCompleted));
        // The failed refresh must already have logged the diner out before any screen opens.
        assertFalse(CoreManager.getInstance().getSession().getUser().isLoggedIn());

        Activity screen = launch(LoginActivity.class, null).get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        tap(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(restartOf(screen));
    }

    /** Rule: coming back after two hours without interaction restarts; before that it doesn't. */
    @Test
    public void idleRestartAfterTwoHours() throws Exception {
        ActivityController<LoginActivity> home = launch(LoginActivity.class, null);
        // Records an interaction, then drains the intents started so far, so the checks below only
        // see later restarts.
        home.get().onUserInteraction();
        restartOf(home.get());

        home.pause().stop();
        // 119 minutes stopped is under two hours, so this start must not restart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(119));
        home.start();
        assertNull(restartOf(home.get()));

        home.stop();
        // Two more minutes makes 121 since the last interaction, past the two-hour limit, so this
        // start must restart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        home.start();
        assertNotNull(restartOf(home.get()));
    }
}
