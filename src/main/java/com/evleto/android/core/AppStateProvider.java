package com.evleto.android.core;

import android.app.Activity;
import android.content.Intent;

import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.evleto.android.core.payment.CheckoutScreen;

/**
 * Application-wide state used by activities: activity tracking, session lifecycle, restart control
 * and user and device flags.
 */
public interface AppStateProvider
{
    /**
     * Activities register in onCreate and unregister in onDestroy; onResumeActivity is also called
     * from onStart and onResume.
     */
    void registerActivity(Activity activity);
    void unregisterActivity(Activity activity);
    Activity getCurrentActivity();
    void onResumeActivity(Activity activity);
    void updateIntent(Activity activity);
    void attachActivity(Activity activity);

    /**
     * Remember the class of the activity that was paused last.
     *
     * @param activityClass     Class of the paused activity
     */
    void setLastActivity(Class activityClass);

    void setDebugMode(boolean enabled);
    void setFirstRun(boolean firstRun);
    void setAnalyticsEnabled(boolean enabled);

    /**
     * Check whether a restaurant is currently selected.
     *
     * @return true if a restaurant is selected or false otherwise.
     */
    boolean hasRestaurantSelected();

    /**
     * Check whether an application restart was requested.
     *
     * @return true if a restart was requested or false otherwise.
     */
    boolean isRestartRequested();

    /**
     * Whether a restart is permitted, which differs from isRestartRequested, which reports a
     * pending request.
     */
    boolean isRestartAllowed();

    /**
     * Create Intent used to restart the application.
     *
     * @param activity   Activity that requests the restart.
     * @return Intent object that restarts the application.
     */
    Intent createRestartIntent(Activity activity);

    boolean isFirstLaunch();

    boolean isLoggedIn();

    /**
     * Get interface for sending analytics data to.
     *
     * @return Analytics tracker interface.
     */
    AnalyticsTracker getAnalytics();

    boolean isDebugBuild();

    boolean isDeviceRegistered();

    boolean hasPushToken();

    boolean isNetworkAvailable();

    boolean isGuestMode();

    /**
     * Get identifier of the selected restaurant.
     *
     * @return Restaurant id.
     */
    String getRestaurantId();

    boolean hasLastAccessedLocation();

    String getLocationId();

    /**
     * startSession and stopSession are called in pairs from the onStart and onStop of each
     * activity.
     */
    void startSession();
    void stopSession();
    void refreshSession();

    /**
     * Check whether the application is in shutting down state.
     */
    boolean isShuttingDown();

    // Current session object
    CheckoutScreen getSession();
}
