/*
 * Drives account flows end to end through the real screens. The helpers open LoginActivity or
 * SettingsActivity, type into fields by view id and tap buttons, then poll the session's UserInfo
 * until it shows the expected state. Most tests chain signUp and logOutInSettings first, so each
 * login, logout or password reset starts from an account the backend knows but that is signed out.
 * Between steps the tests read only two kinds of shared state: the session user from CoreManager
 * and the stored preferences.
 */
package com.evleto.android.core.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.AppStateStorage;
import com.evleto.android.core.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Accounts;

/**
 * Signup with e-mail validation, login with a wrong then the right password, logout, forgot
 * password, Facebook (its stand-in) and guest, each from LoginActivity or the settings screen
 * against the backend stand-in.
 */
public class AccountJobsTest extends AppTest {

    static final String EMAIL = "ana@example.com";
    static final String PASSWORD = "secret12";

    /**
     * Read through CoreManager on every call, so the polling lambdas always check the session's
     * current user rather than one captured before a login or logout.
     */
    static UserInfo user() {
        return CoreManager.getInstance().getSession().getUser();
    }

    /**
     * The view is looked up in the activity's current layout, so the id must belong to the screen
     * shown at that moment; findViewById gives null for an id that is not there.
     */
    void type(Activity activity, int id, String text) throws Exception {
        type((EditText) activity.findViewById(id), text);
    }

    void tap(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    LoginActivity openLogin(boolean startWithLogin) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        // The startWithLogin extra picks the first screen: false leads to the signup fields (cs_
        // ids) used by signUp, and true leads to the login fields (cls_ ids) used by logIn.
        intent.putExtra("startWithLogin", startWithLogin);
        return launch(LoginActivity.class, intent).get();
    }

    /** Signs up through the signup walker; returns the activity, which then shows e-mail validation. */
    LoginActivity signUp() throws Exception {
        LoginActivity activity = openLogin(false);
        type(activity, R.id.cs_name, "Ana Pop");
        type(activity, R.id.cs_email, EMAIL);
        type(activity, R.id.cs_password, PASSWORD);
        tap(activity, R.id.cs_done);
        // Signup counts as done once the session reports a logged-in user; at this point the
        // e-mail is still unvalidated, which the first test relies on.
        assertTrue(waitFor(() -> user().isLoggedIn()));
        return activity;
    }

    void logOutInSettings() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        tap(settings, R.id.slic_logout);
        // Logout asks for confirmation in a dialog, and the OK container is found on the newest
        // dialog, so no other dialog may open between these two taps.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alt_ok_cnt));
        assertTrue(waitFor(() -> !user().isLoggedIn()));
    }

    boolean logIn(LoginActivity activity, String password) throws Exception {
        // A button takes a new click 400 ms after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        type(activity, R.id.cls_email, EMAIL);
        type(activity, R.id.cls_password, password);
        tap(activity, R.id.cls_login);
        // Returns false instead of failing when the session never logs in, so a caller can assert
        // that a wrong password is rejected.
        return waitFor(() -> user().isLoggedIn());
    }

    @Test
    public void signupThenValidatesTheEmail() throws Exception {
        LoginActivity activity = signUp();
        assertEquals(EMAIL, user().getEmail());
        assertEquals("Ana", user().getFirstName());
        assertFalse(user().isEmailValidated());

        // The code typed is the one the backend recorded as sent to that address, so the test
        // needs no inbox.
        type(activity, R.id.evec_code, backend.sentCode(EMAIL));
        tap(activity, R.id.evec_send);
        assertTrue(waitFor(() -> user().isEmailValidated()));
    }

    @Test
    public void loginWithAWrongThenTheRightPassword() throws Exception {
        signUp();
        logOutInSettings();

        LoginActivity activity = openLogin(true);
        // A wrong password leaves the user logged out and shows an error dialog; the same activity
        // is reused for the next attempt, which is why logIn idles before typing.
        assertFalse(logIn(activity, "wrong-one"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(logIn(activity, PASSWORD));
        assertEquals(EMAIL, user().getEmail());
        // A successful login stores the server access token in the preferences; logout clears it,
        // as the next test checks.
        assertNotNull(CoreManager.getPreferences().getString("serverAccessToken", null));
    }

    @Test
    public void logoutForgetsTheAccount() throws Exception {
        signUp();
        logOutInSettings();

        assertNull(CoreManager.getPreferences().getString("serverAccessToken", null));
        // The session user is emptied rather than removed, so its e-mail reads empty.
        assertEquals("", user().getEmail());
    }

    @Test
    public void forgotPasswordSetsANewOne() throws Exception {
        signUp();
        logOutInSettings();

        LoginActivity activity = openLogin(true);
        tap(activity, R.id.cls_forgot_password);
        type(activity, R.id.crs_email, EMAIL);
        tap(activity, R.id.crs_continue);
        // Each reset step replaces the screen inside the same activity, so the test waits for the
        // next step's field to exist before typing into it.
        assertTrue(waitFor(() -> activity.findViewById(R.id.cvs_validation) != null));

        type(activity, R.id.cvs_validation, backend.sentCode(EMAIL));
        tap(activity, R.id.cvs_continue);
        assertTrue(waitFor(() -> activity.findViewById(R.id.cnps_new_password) != null));

        type(activity, R.id.cnps_new_password, "another34");
        type(activity, R.id.cnps_confirm_password, "another34");
        tap(activity, R.id.cnps_continue);
        assertTrue(waitFor(() -> activity.findViewById(R.id.cpus_continue) != null));
        tap(activity, R.id.cpus_continue);

        // The new password must now work; the idle inside logIn also spaces this tap from the last
        // continue tap.
        assertTrue(logIn(activity, "another34"));
    }

    @Test
    public void facebookLoginSignsInThroughTheStandIn() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        tap(settings, R.id.sll_facebook_login);

        assertTrue(waitFor(() -> user().isLoggedIn()));
        assertTrue(user().isFacebookLogin());
        assertTrue(user().getEmail().endsWith("@example.com"));
        // the Facebook picture becomes the avatar, uploaded through the queue of retried calls
        Callable<Boolean> uploaded = () -> user().getAvatarId() != null && Accounts.avatar(backend, user().getAvatarId()) != null;
        // The avatar upload ends later than the login, so the check is polled up to three times in
        // a row; short-circuit evaluation stops at the first poll that succeeds.
        assertTrue(waitFor(uploaded) || waitFor(uploaded) || waitFor(uploaded));
    }

    @Test
    public void aGuestAccountIsMadeWhenTheStoredStateAsksForIt() throws Exception {
        AppStateStorage state = new AppStateStorage(ApplicationStorage.getInstance().getCacheDb());
        // Sets bit 1 of the stored flag states before any screen opens.
        state.setFlagsStates(1);
        launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        // The test expects launching a screen with that bit set to produce a guest token, to leave
        // the user logged out, and to clear the bit afterwards.
        assertTrue(waitFor(() -> user().getGuestAccessToken() != null));
        assertFalse(user().isLoggedIn());
        assertEquals(0, state.getFlagsStates() & 1);
    }
}
