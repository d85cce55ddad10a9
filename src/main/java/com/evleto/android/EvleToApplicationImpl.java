/*
 * Serves as the Android Application and as the AppStateProvider the rest of the app asks. onCreate
 * starts CoreManager first, then reads the debug-log and test-server preferences, and creates the
 * AppSession last. Activities report their lifecycle here: registerActivity and updateIntent check
 * the launching intent and set a flag in the session's cache store, resume and attach calls move
 * currentActivity, and unregisterActivity decides whether the process is going away. startSession
 * and stopSession count started activities so the session's progress is shown once and hidden only
 * when the count returns to zero. Configuration answers are read from AppConfig through
 * SettingsLoader on each call.
 */
package com.evleto.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evleto.android.connectivity.utils.Settings;
import com.evleto.android.core.AppConfig;
import com.evleto.android.core.AppStateProvider;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.evleto.android.session.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: it hands itself to CoreManager, owns the one session, tracks the activities
 * and answers the configuration questions of AppStateProvider from AppConfig.
 */
public class EvleToApplicationImpl extends Application implements AppStateProvider {

    /**
     * Set in onCreate only after CoreManager has started, so getInstance returns null before that.
     */
    private static EvleToApplicationImpl instance;

    /**
     * Created at the end of onCreate; readLaunchIntent and the session counters call into it, so
     * they assume onCreate has run.
     */
    private AppSession session;

    /**
     * Registered activities in registration order; when the current one unregisters, the last one
     * in this list becomes current.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private Activity currentActivity;
    private Class lastActivity;

    /**
     * Number of started activities; the session runs while it is above zero, so moving from one
     * screen to the next does not stop it.
     */
    private int startedActivities = 0;
    /**
     * True only after the last registered activity unregistered while finishing; any new
     * registration clears it, and isRestartRequested returns its opposite.
     */
    private boolean shuttingDown = false;
    /**
     * Written by setAnalyticsEnabled and read by isDebugBuild; false until something sets it.
     */
    private boolean upgradeRequired = false;

    public static EvleToApplicationImpl getInstance() {
        return instance;
    }

    /**
     * Preferences are strings kept by CoreManager, so flags such as testServer are stored as text
     * and parsed by the caller.
     */
    public static String loadPreference(String key) {
        return CoreManager.getStringPref(key);
    }

    public static void savePreference(String key, String value) {
        CoreManager.putStringPref(key, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // First, because the settings, the storage and every preference helper reach the
        // application through CoreManager.
        CoreManager.getInstance().onCreate(this);
        instance = this;

        // The debug-log flag comes from the default shared preferences under check_debug_logs_on
        // and is off when the key is missing.
        CoreManager.getInstance().setDebugMode(
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("check_debug_logs_on", false));
        // Runs before the session is created, so any server override is already in the settings
        // when the session is built.
        applyTestServer();

        session = new AppSession();
    }

    /**
     * The hidden settings store a test server (testServerName, testContext, testUseSSL) and set
     * testServer; from the next start it replaces the server of settings.properties.
     */
    private void applyTestServer() {
        // Boolean.parseBoolean gives false for null or for any text other than a case-insensitive
        // true, so a missing flag leaves the settings untouched.
        if (Boolean.parseBoolean(loadPreference("testServer"))) {
            Settings settings = SettingsLoader.getSettings();
            String name = loadPreference("testServerName");
            String context = loadPreference("testContext");
            String useSsl = loadPreference("testUseSSL");
            // Each value overrides its property only when one is stored; a missing one keeps the
            // value from settings.properties.
            if (name != null) {
                settings.setProperty("http.server.name", name);
            }
            if (context != null) {
                settings.setProperty("http.server.context", context);
            }
            if (useSsl != null) {
                settings.setProperty("app.useSsl", useSsl);
            }
        }
    }

    /**
     * A link opened from outside sets the session flag that HomeActivity reads: links to the
     * short-link host are deep links, the app scheme and web join links come from e-mails.
     */
    private void readLaunchIntent(Activity activity) {
        Intent intent = activity.getIntent();
        // Only a VIEW intent that carries data counts, so a plain launcher start sets no flag.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri link = intent.getData();
            // An http or https link whose host matches the short-link host (ignoring case) sets
            // DeepLinking. Any other host or scheme, or a null scheme, sets startFromEmail.
            boolean deepLink = link.getScheme() != null && link.getScheme().startsWith("http")
                    && "short.example".equalsIgnoreCase(link.getHost());
            session.getCacheStore().put(deepLink ? "DeepLinking" : "startFromEmail", true);
        }
    }

    private AppConfig getConfig() {
        return SettingsLoader.getAppConfig();
    }

    @Override
    public void registerActivity(Activity activity) {
        // A new activity cancels a pending shutdown, so finishing the last screen and then opening
        // another keeps the app counted as running.
        activities.add(activity);
        shuttingDown = false;
        readLaunchIntent(activity);
    }

    /**
     * The process counts as shutting down once its last activity is finished.
     */
    @Override
    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
        // When the current activity leaves, the most recently registered remaining one takes its
        // place, or null when none remain.
        if (currentActivity == activity) {
            currentActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
        // Recomputed on every unregister. An activity that is only being recreated (isFinishing
        // false) leaves the flag false even when it was the last one.
        shuttingDown = activities.isEmpty() && activity.isFinishing();
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onResumeActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void updateIntent(Activity activity) {
        // A new intent for a running activity makes it current and is checked for links, just as a
        // fresh start would be.
        currentActivity = activity;
        readLaunchIntent(activity);
    }

    @Override
    public void attachActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void setLastActivity(Class activityClass) {
        lastActivity = activityClass;
    }

    @Override
    public void setDebugMode(boolean enabled) {
        // CoreManager keeps the flag (debugLogsEnabled) once this returns.
    }

    @Override
    public void setFirstRun(boolean firstRun) {
        // The network-delay switch of the hidden settings; no part of this build delays calls.
    }

    /**
     * Set when a claimed restaurant asks for a newer app version than this one
     * (CheckoutScreen.checkCode), cleared once the upgrade prompt was answered.
     */
    @Override
    public void setAnalyticsEnabled(boolean enabled) {
        upgradeRequired = enabled;
    }

    /**
     * Whether the upgrade prompt is due; see setAnalyticsEnabled.
     */
    @Override
    public boolean isDebugBuild() {
        return upgradeRequired;
    }

    @Override
    public boolean hasRestaurantSelected() {
        return getConfig().hasRestaurantSelected();
    }

    /**
     * After the "authentication lost" alert the app restarts unless it is going away.
     */
    @Override
    public boolean isRestartRequested() {
        return !shuttingDown;
    }

    @Override
    public boolean isRestartAllowed() {
        return getConfig().isRestartAllowed();
    }

    /**
     * The restart target is the first screen, HomeActivity.
     */
    @Override
    public Intent createRestartIntent(Activity activity) {
        return new Intent(activity, HomeActivity.class);
    }

    /**
     * A branded restaurant whose delivery areas differ per location: its products are looked up
     * by address.
     */
    @Override
    public boolean isFirstLaunch() {
        return getConfig().hasDistinctDeliveryAreas();
    }

    /**
     * Whether a location is picked before ordering; a branded app without it claims its own code.
     */
    @Override
    public boolean isLoggedIn() {
        // A plain build, with no restaurant selected, always answers true; a branded build answers
        // with pickLocationRequired.
        return !hasRestaurantSelected() || getConfig().isPickLocationRequired();
    }

    @Override
    public AnalyticsTracker getAnalytics() {
        return AnalyticsTracker.getInstance();
    }

    /**
     * Loyalty points are earned.
     */
    @Override
    public boolean isDeviceRegistered() {
        return getConfig().hasLoyaltyPoints();
    }

    /**
     * Whether places are listed to choose from; a branded app with one location claims its code.
     */
    @Override
    public boolean hasPushToken() {
        // Same shape as isLoggedIn: true for a plain build, isMultiLocationRestaurant for a
        // branded one.
        return !hasRestaurantSelected() || getConfig().isMultiLocationRestaurant();
    }

    /**
     * Orders can be reviewed.
     */
    @Override
    public boolean isNetworkAvailable() {
        return getConfig().hasReviews();
    }

    @Override
    public boolean isGuestMode() {
        return false;
    }

    @Override
    public String getRestaurantId() {
        // The app.appId value held by AppConfig, used here as the restaurant id.
        return getConfig().getAppId();
    }

    @Override
    public boolean hasLastAccessedLocation() {
        return getConfig().hasLastAccessedLocation();
    }

    @Override
    public String getLocationId() {
        // The short code app.code from AppConfig, returned as the location id.
        return getConfig().getCode();
    }

    @Override
    public void startSession() {
        // The post-increment compares the old count, so only the start that moves it from 0 to 1
        // shows progress; later starts just count.
        if (startedActivities++ == 0) {
            session.showProgress();
        }
    }

    @Override
    public void stopSession() {
        // The guard keeps the count from going negative when stop outnumbers start. Example: start
        // A and B (count 2), stop A (1, nothing happens), stop B (0, progress hidden).
        if (startedActivities > 0 && --startedActivities == 0) {
            session.hideProgress();
        }
    }

    @Override
    public void refreshSession() {
        // Hides and then, while any activity is started, shows again, so progress is restarted;
        // with a count of zero it stays hidden.
        session.hideProgress();
        if (startedActivities > 0) {
            session.showProgress();
        }
    }

    @Override
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    @Override
    public CheckoutScreen getSession() {
        // The session created in onCreate, typed as CheckoutScreen; null before onCreate.
        return session;
    }
}
