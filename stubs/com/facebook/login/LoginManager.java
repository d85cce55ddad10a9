// Stand-in for the Facebook SDK's sign-in (a sign-in service, not rebuilt). It opens no Facebook
// screen: each login signs in the same stand-in account (one per process) and hands the callback
// registered last a fresh stand-in access token, on the main thread, so that the app's own login
// code runs. The token is valid for 60 days and is cleared by logOut.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    /** The user id of the stand-in account. */
    private static final String USER_ID = String.valueOf(UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE);

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The SDK registers the callback with the given CallbackManager, which delivers the result
     * through onActivityResult, while this stub ignores callbackManager and keeps one callback
     * itself.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The permissions are ignored, while the SDK asks the user for them on its login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        if (activity == null) {
            target.onError(new FacebookException("No activity to sign in from"));
            return;
        }
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), USER_ID,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
        AccessToken.setCurrentAccessToken(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
