package com.evleto.android;

import android.app.Activity;
import android.content.Intent;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.sharethemeal.ShareTheMealProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Base of the job tests: the app as Android starts it (the manifest's Application under
 * Robolectric), talking to the backend stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Frames only when the clock moves (the waits below move it): the screens' endless
        // loading animations would otherwise keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // Android creates the manifest's providers with the Application; Robolectric leaves them out.
        Robolectric.setupContentProvider(ShareTheMealProvider.class, "com.evleto.android.sharethemeal");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evleto.android.com.squareup.picasso");
        backend = new BackendServer();
        String host = "127.0.0.1:" + backend.start(0);
        Settings settings = SettingsLoader.getSettings();
        settings.setProperty("http.server.name", host);
        settings.setProperty("resource.domain", "http://" + host + "/res");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts an activity as the launcher would and lets its first calls come back. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the calls in flight have come back. */
    protected void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, five seconds at most. */
    protected boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** The diner signs up, as the app's sign-up screen does: tables and claims need the diner's id. */
    protected void signUpDiner() throws Exception {
        final UserInfo[] user = new UserInfo[1];
        CoreManager.getInstance().getSession().getTotals().signup("Ann", "Lee", "ann@example.org", "secret12", null, false,
                new SessionService.LoginCallback() {
                    @Override
                    public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                        user[0] = u;
                    }

                    @Override
                    public void onUserLoggedInError(ApiException e) {
                    }
                });
        if (!waitFor(() -> user[0] != null)) {
            throw new AssertionError("sign-up did not complete");
        }
    }
}
