package com.evleto.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.drawer.DrawerContent;
import com.evleto.android.core.ui.drawer.DrawerInterface;
import com.evleto.android.core.ui.drawer.DrawerMenuListener;
import com.evleto.android.core.ui.history.OrderHistoriesActivity;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.ShareUtils;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.lang.ref.WeakReference;

/**
 * Base activity for drawer screens. It registers the activity with CoreManager, restarts the app
 * after a process kill or two hours without user interaction, and wires the navigation drawer to
 * the toolbar toggle.
 */
public abstract class DrawerBaseActivity extends AppCompatActivity
{
    protected final String logTag = getClass().getSimpleName();

    protected Dialog playServicesDialog;

    protected DrawerLayout drawerLayout;
    protected DrawerContent drawerView;
    protected ActionBarDrawerToggle drawerToggle;
    protected CharSequence title;
    protected boolean restartPending;

    /**
     * Static, so it is shared by every activity in the process and survives between screens; it
     * starts at class load, so the idle clock begins when the process starts.
     */
    private static long lastInteractionTime = SystemClock.elapsedRealtime();
    /**
     * Counts restart attempts for the whole process; shouldRestartApp allows at most five so a
     * state that never reloads cannot loop forever.
     */
    private static int restartCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Close this copy of the activity when it was launched from an external link
        if (CoreUtils.isLaunchedFromExternalLink(this))
        {
            // Return right after finish() so no registration, session or restart logic runs for
            // this copy of the activity.
            finish();
            return;
        }

        // Adjust the action bar when a restaurant is already selected
        if (CoreManager.getInstance().hasRestaurantSelected() && getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);

        CoreUtils.logDebug(logTag, "In onCreate() [" + getIntent().getFlags() + "] hasBundle [" + (savedInstanceState != null) + "]");

        // We are trying to register current activity in the app as soon as possible
        CoreManager.getInstance().registerActivity(this);
        // Registered before the saved-session check below, so that restartApp() and
        // createRestartIntent see this activity as the current one.
        CoreManager.getInstance().onResumeActivity(this);

        // Remove the window background drawable
        getWindow().setBackgroundDrawable(null);

        // Restart when the app was killed by the system and a saved session exists
        if (!CoreManager.getInstance().isShuttingDown() &&
            getSession().getPrimaryOrder() == null && hasSavedSession())
        {
            CoreUtils.logDebug(logTag, "Application has been killed by the system. Try to reload state from db");
            // Only reached when the session has no primary order but preferences still hold the
            // last restaurant and location ids written by onPause.
            if (shouldRestartApp())
            {
                CoreUtils.logDebug(logTag, "Application restarted because there was no state to load:" + restartCount);
                restartApp();
            }
        }

        // Try to register this device for push notifications
        if (getSession().getCart().isPushEnabled())
        {
            if (checkPlayServices()) {
                if (TextUtils.isEmpty(getSession().getTitle()))
                    getSession().showError();
            }
        }

        // Runs last, after registration and any restart request, so subclasses see a registered
        // activity and can check restartPending.
        onAfterCreate(savedInstanceState);
    }

    private boolean shouldRestartApp()
    {
        // Post-increment: the calls with counts 0 to 4 return true, and every later call returns
        // false and still increments, so the count keeps growing.
        return (restartCount++ < 5);
    }

    /**
     * Use a 32-bit window format and enable dithering.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();

        // Every touch or key event resets the idle clock that onStart compares against the
        // two-hour limit.
        lastInteractionTime = SystemClock.elapsedRealtime();
        CoreUtils.logDebug(logTag, "User interaction: " + lastInteractionTime);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        CoreManager.getInstance().onResumeActivity(this);
        CoreUtils.logDebug(logTag, "In onResume()");
        CoreUtils.logDebug(logTag, "Task Id:" + getTaskId() + " Is Root:" + isTaskRoot() + " LocalClassName:" + getLocalClassName());

        // Reading the flag and removing it right away means the authentication alert shows once
        // per flag, not on every resume.
        if (getSession().getCacheStore().getBoolean("Warning_Need_Auth", false))
        {
            getSession().getCacheStore().remove("Warning_Need_Auth");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_authentication_title));
            builder.setMessage(getString(R.string.alert_authentication_message));
            builder.setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Restart only after the user confirms, and only when CoreManager has
                    // requested it.
                    if (CoreManager.getInstance().isRestartRequested())
                        restartApp();
                }
            });
            builder.setCancelable(true);
            builder.create().show();
        }

        if (!CoreManager.getInstance().isShuttingDown())
            Crashlytics.setString("User Id", getSession().getCart().getUserId());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        CoreUtils.logDebug(logTag, "In onPause()");

        // Recorded before the shutting-down check, so the last paused class is stored even during
        // shutdown.
        CoreManager.getInstance().setLastActivity(getClass());

        if (!CoreManager.getInstance().isShuttingDown())
        {
            Restaurant primaryOrder = getSession().getPrimaryOrder();
            if (primaryOrder != null)
            {
                CoreUtils.logDebug(logTag, "Store current restaurant Id in local preferences [" + primaryOrder.getRestaurantId() + "]");
                // These two preferences are what hasSavedSession checks; both are written together
                // from the same primary order.
                CoreManager.putStringPref("LastAccessedRestaurant", primaryOrder.getRestaurantId());
                CoreManager.putStringPref("LastAccessedLocationId", primaryOrder.getId());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        CoreManager.getInstance().updateIntent(this);
        CoreUtils.logDebug(logTag, "In onNewIntent()");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        CoreUtils.logDebug(logTag, "In onStart()");
        CoreManager.getInstance().onResumeActivity(this);

        // Current time, compared below with the last user interaction
        long nowTime = SystemClock.elapsedRealtime();
        // The session is started on every onStart and paired with stopSession in onStop.
        CoreManager.getInstance().startSession();
        CoreManager.getInstance().attachActivity(this);

        // Restart the app after two hours without user interaction
        if (!CoreManager.getInstance().isShuttingDown() && shouldAutoRestart() &&
            nowTime - lastInteractionTime > 7200000L)
        {
            CoreUtils.logDebug(logTag, "Restarting App now(" + nowTime + ") and last(" + lastInteractionTime + ")");
            restartApp();
            // Reset after the restart request so that the next onStart does not trigger another
            // restart right away.
            lastInteractionTime = nowTime;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        CoreUtils.logDebug(logTag, "In onStop()");
        CoreManager.getInstance().stopSession();
    }

    @Override
    protected void onDestroy()
    {
        CoreUtils.logDebug(logTag, "In onDestroy() [" + isFinishing() + "]");
        // Unregistered before super.onDestroy so CoreManager stops handing out this activity while
        // it is being torn down.
        CoreManager.getInstance().unregisterActivity(this);

        // Dismiss the Play Services error dialog if we created one
        if (playServicesDialog != null)
        {
            // Dismissed here so the dialog does not outlive its activity window.
            playServicesDialog.dismiss();
            playServicesDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        this.title = title;

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true when we have any saved session with information about
     * restaurant that we try to load for this activity.
     *
     * @return true if has saved session; otherwise false.
     */
    protected boolean hasSavedSession()
    {
        String restaurantId = CoreManager.getStringPref("LastAccessedRestaurant");
        String locationId = CoreManager.getStringPref("LastAccessedLocationId");

        // Both ids must be present; a single stored id is not treated as a saved session.
        return (restaurantId != null && locationId != null);
    }

    /**
     * Register device for push notifications.
     *
     * @param callback   Interface to report status.
     */
    public void registerDevice(final SessionService.DeviceRegisterCallback callback)
    {
        if (checkPlayServices())
        {
            // An empty title means the device still needs registration; the callback is handed to
            // the session and is not called here.
            if (getSession().getTitle().isEmpty())
            {
                getSession().registerDevice(callback);
                return;
            }

            // Report success call to listener
            callback.onDeviceRegisteredSuccess();
        }
        else
        {
            // The Play Services error dialog, if any, has already been shown by checkPlayServices.
            callback.onDeviceRegisteredError("You have to install/update google services!");
        }
    }

    /**
     * Override default mode for navigation drawer.
     *
     * @param lockMode   The new lock mode for the given drawer. One of LOCK_MODE_UNLOCKED,
     *                   LOCK_MODE_LOCKED_CLOSED or LOCK_MODE_LOCKED_OPEN.
     */
    public void setDrawerLockMode(int lockMode)
    {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Check to see if the device supports Google Play Services.
     *
     * @return true if the device has the right software installed for GCM
     */
    protected boolean checkPlayServices()
    {
        // Request code passed to the error dialog; it is not handled in this class.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                // Skips the dialog on the emulator product name "google_sdk".
                if (!Build.PRODUCT.equals("google_sdk"))
                {
                    // Kept in a field so onDestroy can dismiss it; each call that shows a dialog
                    // replaces the earlier reference.
                    playServicesDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST);

                    if (playServicesDialog != null) {
                        playServicesDialog.show();
                    }
                }
            }
            else
            {
                CoreUtils.logDebug(logTag, "This device is not supported for push notifications!");
            }

            // Returns false for every non-success code, whether or not the error can be fixed by
            // the user.
            return false;
        }

        return true;
    }

    /**
     * Restart current application with the intent provided by the core manager.
     */
    protected void restartApp()
    {
        Intent intent = CoreManager.getInstance().createRestartIntent(this);
        // CLEAR_TOP removes the activities above the target if it is already in the task. This
        // activity is not finished here; restartPending only records the request.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        restartPending = true;
    }

    /**
     * Configure navigation drawer with selected layouts.
     *
     * @param layout         Id of the drawer layout.
     * @param drawerViewId   Id of the drawer content view.
     * @param toolbar        Toolbar for the drawer toggle, or null.
     */
    protected void setupDrawer(int layout, int drawerViewId, Toolbar toolbar)
    {
        drawerLayout = (DrawerLayout) findViewById(layout);
        drawerView = (DrawerContent) findViewById(drawerViewId);
        // The shadow is set before any listener is attached; the drawer sits on the start edge.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The drawer content serves as both the view and the content it binds.
        bindDrawerInterface((View) drawerView, drawerView);
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Adding listener to drawer in order to get slide offset, opened or closed state callbacks.
        final DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View view, float slideOffset)
            {
                // An offset of exactly zero means fully closed while dragging; it is reported as a
                // visibility change with no pending action.
                if (slideOffset != 0)
                    onDrawerOffsetChanged(view, slideOffset);
                else
                    onDrawerVisibility(view, false);
            }

            @Override
            public void onDrawerOpened(View view)
            {
                // Opening is reported as a slide to offset 1.0, so subclasses handle a fully open
                // drawer in the slide callback.
                onDrawerOffsetChanged(view, 1.0f);
            }

            @Override
            public void onDrawerClosed(View view)
            {
                boolean hadPendingAction = false;
                // Runs the action queued by the drawer content only after the drawer has finished
                // closing.
                if (view instanceof DrawerContent)
                    hadPendingAction = ((DrawerContent) view).runPendingAction();

                onDrawerVisibility(view, hadPendingAction);
            }

            @Override
            public void onDrawerStateChanged(int i)
            {
            }
        };

        // If we have toolbar and navigation drawer - prepare toggle and add it as listener to drawer
        if (toolbar != null)
        {
            // The toggle replaces the plain listener and forwards the three callbacks to it. Only
            // one listener is set, so the forwarding keeps subclass callbacks working.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.accessability_drawerOpen, R.string.accessability_drawerClose)
            {
                @Override
                public void onDrawerClosed(View view) {
                    listener.onDrawerClosed(view);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    listener.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    listener.onDrawerSlide(drawerView, slideOffset);
                }
            };

            // The toggle keeps its own hamburger animation and also forwards to the listener.
            drawerLayout.setDrawerListener(drawerToggle);
        }
        else
        {
            // Otherwise just add drawer listener to request updates from Drawer layout
            drawerLayout.setDrawerListener(listener);
        }

        // Configure the action bar for the drawer
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    protected void bindDrawerInterface(View v, DrawerContent content)
    {
        content.setDrawerInterface(new DrawerInterface()
        {
            @Override
            public void runPendingAction()
            {
                // The captured view is used by the drawer interface for its pending action.
                drawerLayout.closeDrawer(v);
            }
        });
    }

    /**
     * The account is gone: start again from the first screen.
     */
    protected void onAccountDeleted()
    {
        restartApp();
    }

    /**
     * Load toolbar from layout and use it as the action bar.
     *
     * @param id   Id of the toolbar view.
     */
    protected void setupToolbar(int id)
    {
        Toolbar toolbar = (Toolbar) findViewById(id);
        // Clears the toolbar's content insets so the content starts at the edge.
        toolbar.setContentInsetsAbsolute(0, 0);

        // Create appcompat toolbar instead of default action bar
        setSupportActionBar(toolbar);

        // Toolbar will now take on default actionbar characteristics
    }

    /**
     * Request the action bar window feature for this activity.
     */
    protected void requestActionBarFeature()
    {
        // Must run before setContentView, or the window rejects the feature request.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    protected CheckoutScreen getSession()
    {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Subclasses return false to turn off the two-hour idle restart in onStart.
     */
    protected boolean shouldAutoRestart() { return true; }

    /**
     * Called at the end of onCreate so derived classes can initialize
     * their content.
     *
     * @param savedInstanceState     Saved bundle or null.
     */
    protected void onAfterCreate(Bundle savedInstanceState) {}

    /**
     * Callback method called while the drawer slides or after it opened,
     * with the current slide offset.
     *
     * @param drawerView  Drawer content root view.
     * @param offset With left to right offset.
     */
    protected void onDrawerOffsetChanged(View drawerView, float offset) {}

    /**
     * Callback method called when the drawer slide offset returned to zero
     * or the drawer was closed.
     *
     * @param view  Drawer content root view.
     * @param hadPendingAction Result of the drawer content pending action when the drawer closed.
     */
    protected void onDrawerVisibility(View view, boolean hadPendingAction) {}

    /**
     * Base drawer menu actions class that handles out all callbacks from drawer content
     * based on specific action that was selected by User and handle it appropriately.
     */
    public static abstract class DrawerMenuActions implements DrawerMenuListener
    {
        /**
         * Weak reference, so a listener that is kept around does not keep a destroyed activity
         * alive; every action returns early once it has been cleared.
         */
        private WeakReference<Activity> activityRef;

        public DrawerMenuActions(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void openCurrentSession()
        {
            // Open the current session screen
            if (!CoreManager.getInstance().isShuttingDown())
            {
                // Get activity from the weak reference (if it is not null)
                Activity activity = activityRef.get();
                if (activity == null)
                    return;

                Intent intent = new Intent(activity, CoreManager.getInstance().getSession().getCartClass());
                // SINGLE_TOP with CLEAR_TOP reuses an existing cart screen and clears the screens
                // above it, rather than stacking a duplicate.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.LEFT_RIGHT);
                activity.startActivity(intent);
            }
        }

        @Override
        public void openOrderHistory()
        {
            // Open order history
            if (!CoreManager.getInstance().isShuttingDown())
            {
                // Get activity from the weak reference (if it is not null)
                Activity activity = activityRef.get();
                if (activity == null)
                    return;

                Intent intent = new Intent(activity, OrderHistoriesActivity.class);
                // The restaurant id extra is only added when a restaurant is selected; without it,
                // order history opens unfiltered.
                if (CoreManager.getInstance().hasRestaurantSelected()) {
                    intent.putExtra("restaurant_id", CoreManager.getInstance().getRestaurantId());
                }

                TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
                activity.startActivity(intent);
            }
        }

        @Override
        public void openOrders()
        {
            if (!CoreManager.getInstance().isShuttingDown())
            {
                // Get activity from the weak reference (if it is not null)
                Activity activity = activityRef.get();
                if (activity == null)
                    return;

                Intent intent = new Intent(activity, CoreManager.getInstance().getSession().getOrderClass());
                activity.startActivity(intent);
            }
        }

        @Override
        public void shareApp()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            // Share, feedback and the browser actions do not check the shutting-down state.
            ShareUtils.share(activity, SettingsLoader.getAppConfig().getShareText());
        }

        @Override
        public void openPaymentMethods()
        {
            // Payment methods for user account
            if (!CoreManager.getInstance().isShuttingDown())
            {
                // Get activity from the weak reference (if it is not null)
                Activity activity = activityRef.get();
                if (activity == null)
                    return;

                Intent intent = new Intent(activity, CoreManager.getInstance().getSession().getPaymentClass());
                TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
                activity.startActivity(intent);
            }
        }

        @Override
        public void openSettings()
        {
            // Open application settings activity from any parent activity
            if (!CoreManager.getInstance().isShuttingDown())
            {
                // Get activity from the weak reference (if it is not null)
                Activity activity = activityRef.get();
                if (activity == null)
                    return;

                Intent intent = new Intent(activity, SettingsPrefActivity.class);
                TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
                activity.startActivity(intent);
            }
        }

        @Override
        public void sendFeedback()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            // Send feedback together with the app info
            IntentFactory.sendFeedbackEmail(activity, activity.getResources().getString(R.string.side_feedback), IntentFactory.getDeviceInfo(activity));
        }

        @Override
        public void openNutritionalInfo()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            Intent intent = IntentFactory.createBrowserIntent(SettingsLoader.getSettings().getNutritionalInfoUrl());
            activity.startActivity(intent);
        }

        @Override
        public void openContact()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            Intent intent = IntentFactory.createBrowserIntent(CoreUtils.buildContactUrl());
            activity.startActivity(intent);
        }

        @Override
        public void openTerms()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            Intent intent = IntentFactory.createBrowserIntent(CoreUtils.buildTermsUrl());
            activity.startActivity(intent);
        }

        @Override
        public void openPrivacyPolicy()
        {
            // Get activity from the weak reference (if it is not null)
            Activity activity = activityRef.get();
            if (activity == null)
                return;

            Intent intent = IntentFactory.createBrowserIntent(CoreUtils.buildPrivacyUrl());
            activity.startActivity(intent);
        }
    }
}
