/*
 * Runs the app's home screen, which holds several full-screen fragments in one container and
 * switches between them with hide/show transactions tagged by the Screen labels. On create it
 * shows either onboarding or the order-type buttons, adds the places list hidden, covers
 * everything with a loading overlay, and then asks the status service for service data; that
 * answer can attach a full-screen limited view before the overlay is removed. Each order-type
 * callback stores the chosen type in the session values and then goes one of three ways: a branded
 * code claim, a location picker, or a reverse geocode followed by news or places. A code claim
 * goes through the CodeDispatcher together with a single CODE_CLAIMED subscription that opens the
 * restaurant activity, and its completion runnable is kept until onStop. Two cancellation sources
 * guard the geocode/fetch requests and the ad-campaign lookup, and each new request cancels the
 * one before it.
 */
package com.evleto.android.core.ui.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.action.Action;
import com.evleto.android.core.action.CodeDispatcher;
import com.evleto.android.core.action.CodeResult;
import com.evleto.android.core.action.InvitationView;
import com.evleto.android.core.action.JoinListener;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.data.Event;
import com.evleto.android.core.data.OrderDetails2;
import com.evleto.android.core.data.SavedAddress;
import com.evleto.android.core.data.Transaction;
import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.ServiceFlags;
import com.evleto.android.core.model.StringPair;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.ValueListener;
import com.evleto.android.core.ui.drawer.DrawerContent;
import com.evleto.android.core.ui.home.limited.BrandedDefenestrationView;
import com.evleto.android.core.ui.home.limited.DefenestrationView;
import com.evleto.android.core.ui.login.FacebookLoginCallback;
import com.evleto.android.core.ui.reservation.ReservationActivity;
import com.evleto.android.core.ui.splash.OnboardingFragment;
import com.evleto.android.core.ui.widgets.StretchImageView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.RestaurantChecks;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.animation.ViewAnimations;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.TimeUtils;
import com.lormevo.android.widgets.util.Transition;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as the SignalBus request handler only while resumed, as the navigator that the fragments
 * call back into, and as the loading controller whose overlay hides the toolbar and the cover
 * image.
 */
public class HomeActivity extends DrawerBaseActivity implements SignalBus.SignalRequestHandler, ValueListener, HomeNavigator,
    AdCampaignView.AdCampaignListener, ProviderSource, LoadingController {

    /**
     * Posted to a Handler from inside the CODE_CLAIMED listener, so the unsubscribe runs on a
     * later message-loop turn and not inside the callback that is still being delivered.
     */
    private static class CodeClaimedRunnable implements Runnable {

        private final SignalBus signals;
        private HomeActivity activity;

        public CodeClaimedRunnable(SignalBus signals, HomeActivity activity) {
            this.signals = signals;
            this.activity = activity;
        }

        @Override
        public void run() {
            signals.unsubscribeObject(EventType.CODE_CLAIMED, activity);
        }
    }

    /**
     * True between showLoading and hideLoading; onOnboardingFinished reads it to decide whether
     * the order-type fragment still has to be told that loading ended.
     */
    private boolean loading = false;

    /**
     * The labels act both as fragment tags and as back-stack entry names, so getTopFragment and
     * findVisibleScreenFragment can look fragments up by them; findVisibleScreenFragment scans in
     * declaration order, so that order decides which screen wins when several are visible.
     */
    private enum Screen {
        ONBOARDING("onboarding"), ORDER_TYPE("order_type"), PLACES_TO_PLACE("places_to_place"), CHOOSE_LOCATION("choose_location"),
        ENTER_LOCATION("enter_location"), NEWS_INFO("news_info"), JOIN_TABLE("join_table"), SEARCH_SCREEN("search_screen"), LOCATION_LIMITATIONS("location_limitation");

        private String label;

        @Override
        public String toString() {
            return label;
        }

        private Screen(String label) {
            this.label = label;
        }
    }

    private boolean transitionHidden = false;

    private CallbackManager callbackManager;
    /**
     * Set from the session flag in onCreate and worked out again in onStart; shouldAutoRestart
     * returns its negation.
     */
    private boolean startedFromEmail;
    /**
     * Registered with the Facebook LoginManager in onCreate and handed to any listener that
     * requests ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER.
     */
    private FacebookLoginCallback facebookCallback = new FacebookLoginCallback(this);
    private View logoView;

    private StretchImageView brandedIconView;
    private TextView fillAddressDetails;
    private Toolbar actionBar;
    private ButtonOrderTypeFragment orderTypeFragment;
    private PlacesFragment placesFragment;
    private ChooseLocationFragment chooseLocationFragment;
    private NewsFragment newsFragment;
    private View coverView;
    private JoinTableFragment joinTableFragment;
    private SearchScreenFragment searchScreenFragment;
    private LocationLimitationsFragment locationLimitationsFragment;
    /**
     * Holds a parsed email or deep link from onStart until the posted runnable claims its token
     * and sets this back to null.
     */
    private SavedAddress pendingDeepLink = null;
    /**
     * Non-null while the full-screen limited view is attached to the content root; a back press on
     * the join table removes this view first.
     */
    private DefenestrationView limitedScreen;
    private OnboardingFragment onboardingFragment;
    /**
     * Completion action of the latest claimed code; onStop runs it once and then clears it, and a
     * later claim before onStop replaces it.
     */
    private Runnable pendingRunnable;
    /**
     * Shared by the reverse-geocode and restaurant-fetch requests; each of them cancels whatever
     * is still pending before it starts.
     */
    private bolts.CancellationTokenSource cancelSource;
    /**
     * Used only for the ad-campaign lookup started in onResume; cancelled on every resume and in
     * onDestroy.
     */
    private bolts.CancellationTokenSource locationCancelSource;


    /**
     * Answers only the two request types registered in onResume, giving either this activity or
     * the Facebook callback; for any other id the listener is never called.
     */
    @Override
    public void onSignalRequested(EventType id, final SignalBus.SignalListener listener) {
        switch (id) {
            case ACTIVITY_PROVIDER:
                listener.onSignalTriggered(id, this);
                break;
            case ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER:
                listener.onSignalTriggered(id, facebookCallback);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // discard the saved fragment state so the fragments are created fresh
        if ((savedInstanceState != null) && savedInstanceState.containsKey("android:support:fragments")) {
            // This has to come before super.onCreate, because the support library restores
            // fragments from this bundle key there.
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);


        // Must exist before onActivityResult forwards login results to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);


        setContentView(R.layout.home_splash);

        logoView = findViewById(R.id.sp_logo);

        actionBar = (Toolbar) findViewById(R.id.bs_action_bar);
        coverView = findViewById(R.id.sp_bg_cover);
        brandedIconView = (StretchImageView) findViewById(R.id.sp_branded_icon);
        fillAddressDetails = (TextView) findViewById(R.id.sp_initial_text);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, fillAddressDetails);

        applyWindowInsets();
        setupDrawer(R.id.sp_drawer_layout, R.id.sp_drawer_view, actionBar);
        setupToolbar(R.id.bs_action_bar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Paired with onItemStop in onDestroy.
        getSession().getLocationManager().onItemStart(this);

        // The generic logo shows only when no fixed restaurant is configured.
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            logoView.setVisibility(View.GONE);
        }
        else {
            logoView.setVisibility(View.VISIBLE);
        }
        startedFromEmail = getSession().getFlags().getBoolean("startFromEmail", false);



        boolean fetchBranded = false;
        orderTypeFragment = ButtonOrderTypeFragment.newInstance();
        // Onboarding shows when the overview was never finished or there is no session info,
        // unless a fixed restaurant is selected and RestaurantChecks is disabled. Example: first
        // launch of the generic app gives onboarding, while a fixed-restaurant app with checks
        // disabled skips it even on first launch.
        if ((!CoreManager.getBooleanPref("overview_displayed", false) || getSession().getLocationManager().getSessionInfo() == null)
            && (!(CoreManager.getInstance().hasRestaurantSelected() && !RestaurantChecks.isEnabled()))) {
            onboardingFragment = OnboardingFragment.newInstance();
            showFragment(onboardingFragment, Screen.ONBOARDING.toString(), false, false);
            // Added hidden now, so that onOnboardingFinished only has to show it.
            addFragmentHidden(orderTypeFragment, Screen.ORDER_TYPE.toString());


            // Lock mode 1 matches lockDrawer and 0 matches unlockDrawer; the drawer stays locked
            // until onOnboardingFinished.
            setDrawerLockMode(1);
        } else {

            if (CoreManager.getPreferences().getBoolean("show_search_screen", false)) {
                searchScreenFragment = new SearchScreenFragment();
                showFragment(searchScreenFragment, Screen.SEARCH_SCREEN.toString(), false, false);
            } else {
                showFragment(orderTypeFragment, Screen.ORDER_TYPE.toString(), false, false);
                // The branded discount is fetched only on the plain order-type start, not when the
                // launch came from an email or a deep link.
                if (!startedFromEmail && !getSession().getFlags().getBoolean("DeepLinking", false)) {
                    fetchBranded = true;
                }
            }

        }

        // Preloads the single places fragment hidden, so later showPlaces calls only need to show
        // it; it is skipped for a fixed restaurant without a push token.
        if (!CoreManager.getInstance().hasRestaurantSelected() || CoreManager.getInstance().hasPushToken()) {
            addFragmentHidden(getPlacesFragment(OrderType.UNDEFINED, getSession().getLocationManager().getRestaurant(), null), Screen.PLACES_TO_PLACE.toString());
        }
        loadAddressDetails();
        // The overlay stays until the service-data continuation below calls hideLoading, or until
        // a claimed code hides it when launched from a link.
        showLoading();
        // Captured as final for the continuation: the discount appears only on the order-type path
        // and only when no fixed restaurant is selected.
        final boolean shouldFetch = fetchBranded && !CoreManager.getInstance().hasRestaurantSelected();
        // Read now because onStart removes the startFromEmail and DeepLinking flags before this
        // continuation may run; for link launches the overlay is left to claimCode's callbacks.
        final boolean fl = isLaunchedFromLink();
        getSession().getStatusService().getServiceData().continueWith(new bolts.Continuation<OrderDetails2, Void>() {
            @Override public Void then(bolts.Task<OrderDetails2> task) throws Exception {
                boolean showLongDelay = false;
                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                    showLongDelay = handleAccessResult(task.getResult(), false);
                    Event discount = task.getResult().getDiscount();
                    if (shouldFetch && discount != null) {
                        orderTypeFragment.showDiscount(discount);
                    }

                } else if (task.isFaulted()) {
                    // A faulted task has no result, so handleAccessResult gets null details and
                    // only the areaChanged flag matters; it is true for generic server or
                    // communication errors.
                    ErrorType type = ((ApiException)task.getError()).getErrorType();
                    showLongDelay = handleAccessResult(task.getResult(), type == ErrorType.GENERIC_SERVER_ERROR || type == ErrorType.SERVER_COMMUNICATION_ERROR);
                }

                     if (!fl) {
                        // When a limited screen was just attached, hiding the overlay waits 400
                        // ms, posted through the logo view.
                        if (showLongDelay) {
                             logoView.postDelayed(new Runnable() {
                                 @Override public void run() {
                                     hideLoading(null);
                                 }
                             }, 400);
                         } else {
                             hideLoading(null);
                         }

                     }
                return null;
            }
        });

    }

    @Override protected void onStart() {
        super.onStart();
        CoreManager.getInstance().getSession().setSuspended(false);
        // Everything below is skipped while the base activity has a restart pending.
        if (!restartPending) {
            Intent i = getIntent();
            CoreUtils.logDebug(logTag, i.toString() + " Flags:" + i.getFlags() + " code: " + i.getDataString());
            // Counts only when the flag is set and the intent carries data; the flag is removed so
            // that a later onStart does not handle the same email again.
            startedFromEmail = getSession().getFlags().getBoolean("startFromEmail", false) && i.getDataString() != null;
            getSession().getFlags().remove("startFromEmail");
            if (startedFromEmail) {
                // When the last path segment contains a fixed marker, the link's query string is
                // sent to analytics.
                if (i.getData() != null && i.getData().getLastPathSegment().contains("--F14TFQWSRHL0")) {
                    Analytics.getInstance().trackQuery(i.getData().getQuery());
                }
                startedFromEmail = false; // doesn't need to be set anymore
                pendingDeepLink = DeepLinkParser.getInstance().parseLink(DeepLinkParser.LinkSource.EMAIL, i.getDataString());
                showLoading();
            }
            // startedFromEmail is false here on every path, so the selection is cleared whenever
            // the session is not open.
            if (!startedFromEmail && !(getSession().isOpen())) {
                clearLocationSelection();
            }
            // The deep-link flag is used once; a link parsed here replaces any email link parsed
            // above.
            if (getSession().getFlags().getBoolean("DeepLinking", false)) {
                getSession().getFlags().remove("DeepLinking");
                pendingDeepLink = DeepLinkParser.getInstance().parseLink(DeepLinkParser.LinkSource.DEEP_LINK, i.getDataString());
            }

            // Only links with a token are claimed. The order type and address are written to the
            // session before the claim, because the claim listener reads the location manager's
            // restaurant when it builds the restaurant intent.
            if (pendingDeepLink != null && pendingDeepLink.getToken() != null) {
                if (pendingDeepLink.getOrderType() != null) {
                    CoreManager.getInstance().getSession().getValues().put("selectedOrderType", pendingDeepLink.getOrderType());
                }
                if (pendingDeepLink.getAddress() != null) {
                    Address linkAddress = new Address(pendingDeepLink.getAddress(), Address.LocationType.USER_ADDRESS);
                    getSession().getLocationManager().saveSession(linkAddress);
                    AnalyticsTracker.getInstance().trackAddressSubmitted(linkAddress, "deeplink");
                }
                // A zero delay puts the claim after onStart returns; the runnable reads
                // pendingDeepLink when it runs, not when it is posted.
                logoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        claimCode(new CodeResult(pendingDeepLink.getToken(), "deeplink"), pendingDeepLink.getOrderType(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (joinTableFragment != null) {
                                        CoreManager.putBooleanPref("join_overview_displayed", true);
                                    }
                                    dismissJoinTable(false);
                                    if (onboardingFragment != null) {
                                        onboardingFragment.complete();
                                    }
                                }
                            });
                        pendingDeepLink = null;
                    }
                }, 0);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered under the simple class name, and onPause unregisters that same pair, so only
        // a resumed HomeActivity answers these requests.
        getSession().getSignalBus().registerRequestHandler(EventType.ACTIVITY_PROVIDER, HomeActivity.class.getSimpleName(), this);
        getSession().getSignalBus().registerRequestHandler(EventType.ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER, HomeActivity.class.getSimpleName(), this);

        Address current = getSession().getLocationManager().getRestaurant();
        if (current != null) {
            // Any earlier lookup is cancelled before a new ad-campaign lookup starts for the
            // current location.
            if (locationCancelSource != null) {
                locationCancelSource.cancel();
            }
            locationCancelSource = new bolts.CancellationTokenSource();
            getSession().getLocationManager().getAdCampaign(current, locationCancelSource.getToken());
        }
    }

    @Override
    protected void onStop() {
        // Runs the deferred completion of a claimed code when this activity stops, which is after
        // startActivity has covered it with the restaurant screen.
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSession().getSignalBus().unregisterRequestHandler(EventType.ACTIVITY_PROVIDER, HomeActivity.class.getSimpleName());
        getSession().getSignalBus().unregisterRequestHandler(EventType.ACTIVITY_FACEBOOK_STATUS_CALLBACK_PROVIDER, HomeActivity.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both pending request chains and drops any CODE_CLAIMED subscription still held
        // by this activity before it goes away.
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        if (locationCancelSource != null) {
            locationCancelSource.cancel();
        }
        getSession().getLocationManager().onItemStop(this);
        getSession().getSignalBus().unsubscribeObject(EventType.CODE_CLAIMED, this);
        CoreManager.getInstance().getSession().getCodeDispatcher().start();
    }

    /**
     * Only gives a useful answer in onCreate, because onStart removes both flags.
     */
    private boolean isLaunchedFromLink() {
        return getSession().getFlags().getBoolean("startFromEmail", false) || getSession().getFlags().getBoolean("DeepLinking", false);
    }


    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        android.support.v4.app.Fragment topFrag = getTopFragment();
        // A new intent while the places list is on top goes through the back handling, which may
        // pop it and uncover the screen below.
        if (topFrag != null && topFrag.getTag().equals(Screen.PLACES_TO_PLACE.toString())) {
            onBackPressed();
        }
    }



    /**
     * Only one claim is active at a time: the old CODE_CLAIMED subscription is dropped, a new one
     * is added, and then the code is dispatched. The dispatcher may show an invitation, which
     * leads to the join table, or it may finish or fail, which hides loading. Once the code is
     * claimed, the listener opens the restaurant activity and keeps onDone for onStop.
     */
    private void claimCode(final CodeResult code, final OrderType orderType, final Runnable onDone) {
        final CodeDispatcher dispatcher = CoreManager.getInstance().getSession().getCodeDispatcher();
        final Handler handler = new Handler();

        final SignalBus signals = getSession().getSignalBus();
        signals.unsubscribeObject(EventType.CODE_CLAIMED, this); // replaces any earlier code claim

        signals.subscribeObject(EventType.CODE_CLAIMED, this, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType id, Object... params) {
                // The type comes from the first signal parameter. When the parameter is missing or
                // is UNDEFINED, the caller's type is used instead, so an empty params array with
                // orderType PICKUP gives PICKUP.
                OrderType claimedType = params.length > 0 ? (OrderType)params[0] : null;
                // Records whether a join table was ever shown during this activity; the restaurant
                // screen receives it as from_join.
                boolean fromJoin = joinTableFragment != null;

                if (claimedType == null || claimedType == OrderType.UNDEFINED) {
                    claimedType = orderType;
                }

                hideLoading(null);
                // Posted instead of called directly, so the subscription is removed outside this
                // callback.
                handler.post(new CodeClaimedRunnable(signals, HomeActivity.this));
                if (onDone != null) {
                    pendingRunnable = onDone; // run in onStop
                }
                // Builds the branch from the primary order's selected product, together with the
                // session's current location and the resolved type.
                Intent intent = IntentFactory.createRestaurantIntent(HomeActivity.this, new Branch(getSession().getPrimaryOrder().getSelectedProduct(), getSession().getPrimaryOrder()), getSession().getLocationManager().getRestaurant(), claimedType, code.getExtra());
                intent.putExtra("code_claimed", true);
                intent.putExtra("from_join", fromJoin);
                startActivity(intent);

            }
        });

        dispatcher.dispatch(code, new InvitationView() {
            @Override
            public void showInvitation(Transaction transaction) {
                showJoinTable(transaction);
            }

            @Override
            public void setListener(JoinListener listener) {
                // Relies on showInvitation having run first, because showJoinTable assigns
                // joinTableFragment synchronously.
                joinTableFragment.setListener(listener);
            }

        }, new Action.ProcessingCallback() {
            @Override
            public void onProcessingFinished(boolean changed) {
                hideLoading(null);
            }

            @Override
            public void onProcessingError(ApiException e) {
                hideLoading(null);
                // An illegal-code error gets the not-supported message; every other error gets the
                // server-down message.
                Toast.makeText(HomeActivity.this,
                    (e.getErrorType() == ErrorType.ILLEGAL_CODE_ERROR) ? R.string.error_code_notSupported : R.string.error_serverDown,
                    Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first and the base class sees it only if the toggle
        // declines it.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer uses up the press. After that the visible top of the back stack is asked,
        // and when the stack has no visible top the root screen is asked; the default pop runs
        // only if no screen claims the press.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            android.support.v4.app.Fragment topFrag = getTopFragment();
            boolean handled = false;

            if (topFrag != null) {
                if (topFrag.getTag().equals(Screen.LOCATION_LIMITATIONS.toString()) || topFrag.getTag().equals(Screen.NEWS_INFO.toString())) {
                    // These two screens fade the toolbar out when opened, so it is brought back
                    // before going back from them.
                    setToolbarVisible(true);
                }
                if (topFrag.getTag().equals(Screen.PLACES_TO_PLACE.toString())) {
                    PlacesFragment editable = (PlacesFragment) topFrag;
                    // A false result means the places screen lets the press through, so loading is
                    // hidden and the default pop removes it.
                    boolean kept = editable.handleBackPressed();
                    if (!kept) {
                        hideLoading(null);
                    }
                    handled = kept;
                } else if (topFrag.getTag().equals(Screen.JOIN_TABLE.toString())) {
                    // A limited view over the join table is removed first, and the join table
                    // stays.
                    if (limitedScreen != null) {
                        showLimitedScreen(false, false, null, null);
                        handled = true;
                    } else {
                        JoinTableFragment joinIt = (JoinTableFragment) topFrag;
                        boolean prevent = joinIt.handleBackPressed();
                        if (!prevent) {
                            // Leaving the join table without the fragment stopping it drops the
                            // restaurant selection as well.
                            clearLocationSelection();
                        }
                        handled = prevent;
                    }
                } else if (topFrag.getTag().equals(Screen.LOCATION_LIMITATIONS.toString())) {
                    LocationLimitationsFragment locations = (LocationLimitationsFragment) topFrag;
                    handled = locations.handleBackPressed();
                } else if (topFrag.getTag().equals(Screen.CHOOSE_LOCATION.toString())) {
                    ChooseLocationFragment choose = (ChooseLocationFragment) topFrag;
                    handled = choose.handleBackPressed();
                }
            } else { // nothing on the back stack, ask the visible screen
                android.support.v4.app.Fragment visible = findVisibleScreenFragment();
                if (visible != null && visible.getTag().equals(Screen.ONBOARDING.toString())) {
                    OnboardingFragment onboard = (OnboardingFragment) visible;
                    boolean prevent = onboard.handleBackPressed();
                    handled = prevent;
                } else if (visible != null && visible.getTag().equals(Screen.ORDER_TYPE.toString())) {
                    ButtonOrderTypeFragment order = (ButtonOrderTypeFragment) visible;
                    boolean prevent = order.handleBackPressed();
                    handled = prevent;
                }
            }

            if (!handled) {
                super.onBackPressed();
            }
        }

    }

    @Override
    protected void onDrawerVisibility(View drawerView, boolean visible) {
        transitionHidden = visible;
    }

    @Override
    protected void onDrawerOffsetChanged(View drawerView, float slideOffset) {
        super.onDrawerOffsetChanged(drawerView, slideOffset);
    }

    @Override
    protected boolean shouldAutoRestart() {
        // An activity started from an email link is not restarted automatically.
        return !startedFromEmail;
    }

    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    @Override
    public void onOnboardingFinished() {
        // Unlocks the drawer and marks both the main and the join overviews as seen, so onboarding
        // is not shown again.
        setDrawerLockMode(0);
        CoreManager.putBooleanPref("overview_displayed", true);
        CoreManager.putBooleanPref("join_overview_displayed", true);
        orderTypeFragment.setAddress(getSession().getLocationManager().getRestaurant());
        // Marked loading while it was added hidden; hideLoading skipped it then.
        if (!loading) {
            orderTypeFragment.onLoadingFinished();
        }
        // Shown without a back-stack entry, so back on the order-type screen does not return to
        // onboarding.
        showFragmentWithAnimations(orderTypeFragment, Screen.ORDER_TYPE.toString(), false, false, R.anim.slide_in_up, R.anim.slide_out_down_fade,
            R.anim.slide_in_up_fade, R.anim.slide_out_down);
    }

    @Override
    public void onVenueResolved(OrderType orderType, Address address, Venue suggestion) {
        // A service-limited venue leads to the limitations screen. Any other venue opens the order
        // flow, and its schedule is passed only for delivery. For example, DELIVERY with a
        // non-limited venue passes the venue's schedule, while PICKUP passes null.
        if (suggestion != null && suggestion.isServiceLimited()) {
            showLocationLimitations(orderType, address, suggestion);
        } else {
            openOrderFlow(orderType, address, (orderType == OrderType.DELIVERY && suggestion != null) ? suggestion.getSchedule() : null);
        }
    }

    @Override
    public void onDineInSelected() {
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", OrderType.IN_PERSON);
        Analytics.getInstance().track(AnalyticsEvent.SELECT_ORDER_TYPE, EventCategory.ORDER_TYPE, OrderType.IN_PERSON);

        Address address = getSession().getLocationManager().getRestaurant();
        // Without a push token the dine-in choice goes straight to a branded code claim; otherwise
        // a missing or incomplete address opens the location picker, and a complete one is routed.
        if (!CoreManager.getInstance().hasPushToken()) {
            loadBrandedLocation(OrderType.IN_PERSON, null);
        } else if (isOrderLocationMissing(address)) {
            showChooseLocation(OrderType.IN_PERSON);
        } else {
            resolveAddressAndRoute(OrderType.IN_PERSON, address, (StringPair)null);
        }
    }


    @Override
    public void onDeliverySelected(StringPair address) {
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", OrderType.DELIVERY);
        Analytics.getInstance().track(AnalyticsEvent.SELECT_ORDER_TYPE, EventCategory.ORDER_TYPE, OrderType.DELIVERY);

        Address current = getSession().getLocationManager().getRestaurant();
        // Delivery branches on login instead of on the push token. When logged in, hotel addresses
        // with hotel scan enabled, or missing addresses, open the picker. When not logged in, the
        // picker opens only while RestaurantChecks is disabled; otherwise the flow continues with
        // no venue.
        if (CoreManager.getInstance().isLoggedIn()) {
            if ((isHotelScanEnabled() && current != null && current.isHotel()) || isOrderLocationMissing(current)) {
                showChooseLocation(OrderType.DELIVERY);
            } else {
                resolveAddressAndRoute(OrderType.DELIVERY, current, address);
            }
        } else if (!(RestaurantChecks.isEnabled())) {
            showChooseLocation(OrderType.DELIVERY);
        } else {
            onVenueResolved(OrderType.DELIVERY, current, (Venue)null);
        }

    }

    @Override
    public void onPickupSelected() {
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", OrderType.PICKUP);
        Analytics.getInstance().track(AnalyticsEvent.SELECT_ORDER_TYPE, EventCategory.ORDER_TYPE, OrderType.PICKUP);

        Address address = getSession().getLocationManager().getRestaurant();

        if (!CoreManager.getInstance().hasPushToken()) {
            loadBrandedLocation(OrderType.PICKUP, null);
        }  else if (isOrderLocationMissing(address)) {
            showChooseLocation(OrderType.PICKUP);
        } else {
            resolveAddressAndRoute(OrderType.PICKUP, address, (StringPair)null);
        }

    }

    @Override
    public void onAtTableSelected() {
        // IN_PERSON is stored and tracked here, but routing uses AT_TABLE, and loadBrandedLocation
        // then overwrites the stored type with AT_TABLE.
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", OrderType.IN_PERSON);
        Analytics.getInstance().track(AnalyticsEvent.SELECT_ORDER_TYPE, EventCategory.ORDER_TYPE, OrderType.IN_PERSON);

        Address address = getSession().getLocationManager().getRestaurant();
        if (!CoreManager.getInstance().hasPushToken()) {
            loadBrandedLocation(OrderType.AT_TABLE, null);
        } else if (address == null || (isOrderLocationMissing(address) && CoreManager.getInstance().isLoggedIn())) {
            showChooseLocation(OrderType.AT_TABLE);
        } else {
            resolveAddressAndRoute(OrderType.AT_TABLE, address, (StringPair)null);
        }
    }

    @Override
    public void onReservationSelected() {
        // Reservations are recorded as UNDEFINED and go straight to the reservation activity.
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", OrderType.UNDEFINED);
        Analytics.getInstance().track(AnalyticsEvent.SELECT_ORDER_TYPE, EventCategory.ORDER_TYPE, OrderType.UNDEFINED);
        openReservation();
    }

    @Override
    public void lockDrawer() {
        setDrawerLockMode(1);
    }

    @Override
    public void unlockDrawer() {
        setDrawerLockMode(0);
    }

    private boolean isOrderLocationMissing(Address address) {
        // An incomplete address counts as missing, the same as null.
        return (address == null) || address.isIncomplete();
    }

    @Override
    public PlaceListProvider getPlaceListProvider() {
        // Each call returns a new provider instance.
        return new DefaultPlaceListProvider();
    }

    public void openReservation() {
        final Intent intent = new Intent(this, ReservationActivity.class);
        // The up-down enter animation travels in the intent for the reservation screen to apply.
        TransitionHelper.INSTANCE.putEnterAnimation(intent, Transition.UP_DOWN);
        startActivity(intent);
    }

    @Override
    public void onNewsClosed(OrderType orderType, Address address) {
        setToolbarVisible(true);
        // Removes the news screen and pops its back-stack entry; a pop attempted after state was
        // saved throws IllegalStateException, which is caught and logged so the order flow still
        // opens.
        hideFragment(newsFragment, true);
        try {
            getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        openOrderFlow(orderType, address, (StringPair)null);
    }

    @Override
    public void onMoreClick(String link) {
        // Empty or null links are ignored; any other link gets the language parameters appended
        // before it opens.
        if (!TextUtils.isEmpty(link)) {
            IntentFactory.openUrl(this, CoreUtils.appendLanguageParams(link));
        }
    }

    /**
     * The caller must pass a non-null address; every order-type callback sends null or incomplete
     * addresses to the picker first. An address that already has an entry code is routed at once.
     * Otherwise the address is reverse-geocoded first, the entry code is stored and the session
     * saved, and routing happens even when the geocoder gives nothing back.
     */
    private void resolveAddressAndRoute(final OrderType orderType, final Address address, final StringPair bcAddress) {
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        cancelSource = new bolts.CancellationTokenSource();

        if (!TextUtils.isEmpty(address.getEntryCode())) {
            navigateOrder(orderType, address, getSession().getLocationManager().consumeAdCampaign(), bcAddress);
        } else {

            // Passing the token to continueWith lets a newer request cancel this continuation
            // before it routes.
            getSession().getGeocoder().reverseGeocode(address.getLatitude(), address.getLongitude(), cancelSource.getToken()).continueWith(new bolts.Continuation<Address3, Void>() {
                @Override
                public Void then(bolts.Task<Address3> task) {
                    Address3 suggest = task.getResult();
                    if (suggest != null) {
                        address.setEntryCode(suggest.getEntryCode());
                        getSession().getLocationManager().saveSession(address);
                    }
                    // The ad campaign is consumed at routing time, after the geocode, not when the
                    // request started.
                    navigateOrder(orderType, address, getSession().getLocationManager().consumeAdCampaign(), bcAddress);
                    return null;
                }
            }, cancelSource.getToken());
        }
    }

    private void navigateOrder(OrderType orderType, Address address, AdCampaign campaign, StringPair bcAddress) {
        // A pending campaign shows the news screen first, and closing it opens the order flow;
        // with no campaign the places list opens with its normal exit animation.
        if (campaign != null) {
            showNews(orderType, address, campaign);
        } else {
            showPlaces(orderType, address, bcAddress, false);
        }
    }

    private void loadAddressDetails() {
        final Address address = getSession().getLocationManager().getRestaurant();
        // Runs only when the current location has no entry code; it fills the code in the
        // background without navigating anywhere.
        if (address != null && TextUtils.isEmpty(address.getEntryCode())) {
            if (cancelSource != null) {
                cancelSource.cancel();
            }
            cancelSource = new bolts.CancellationTokenSource();

            getSession().getGeocoder().reverseGeocode(address.getLatitude(), address.getLongitude(), cancelSource.getToken()).continueWith(new bolts.Continuation<Address3, Void>() {
                @Override
                public Void then(bolts.Task<Address3> task) {
                    // The result is dropped if the session location changed while the geocode was
                    // running, so it cannot overwrite a newer address.
                    if (!address.isSameAs(getSession().getLocationManager().getRestaurant(), false)) {
                        return null;
                    }
                    Address3 suggest = task.getResult();
                    address.setEntryCode(suggest.getEntryCode());
                    getSession().getLocationManager().saveSession(address);
                    return null;
                }
            }, cancelSource.getToken());
        }
    }



    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Facebook callback manager after the base class has handled
        // it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 is the location-permission request shared by these fragments. An empty
        // result array, from a cancelled request, counts as not granted; for example, GRANTED
        // followed by DENIED also gives false.
        if (requestCode == 3) {
            boolean allGranted = (grantResults.length > 0);
            for (int i = 0; i < grantResults.length; i++) {
                allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            // The first of the two fragments that returns true takes the result; after that the
            // onboarding fragment gets it if it exists, and the location picker only when there is
            // no onboarding fragment.
            if (orderTypeFragment != null && orderTypeFragment.onPermissionsResult(allGranted)) {

            } else if (placesFragment != null && placesFragment.onPermissionsResult(allGranted)) {

            } else if (onboardingFragment != null) {
                onboardingFragment.onPermissionsResult(allGranted);
            }
            else if (chooseLocationFragment != null) {
                chooseLocationFragment.onPermissionsResult(allGranted);
            }

        }
    }

    @Override
    public void showLoading() {
        // Shows the loading text and hides the cover, the branded icon and the toolbar. Only
        // fragments that are currently visible are told; hidden ones miss the call.
        loading = true;
        fillAddressDetails.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.GONE);
        brandedIconView.setVisibility(View.GONE);
        actionBar.setVisibility(View.GONE);
        if (orderTypeFragment != null && (!orderTypeFragment.isHidden())) {
            orderTypeFragment.onLoadingStarted();
        }
        if ((onboardingFragment != null) && (!onboardingFragment.isHidden())) {
            onboardingFragment.hideView();
        }
    }

    @Override
    public void hideLoading(Runnable onAnimationFinish) {
        loading = false;
        fillAddressDetails.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        // The branded icon returns only for a fixed restaurant with RestaurantChecks disabled,
        // which is the same case that skips onboarding.
        if (CoreManager.getInstance().hasRestaurantSelected() && !(RestaurantChecks.isEnabled())) {
            brandedIconView.setVisibility(View.VISIBLE);
        } else {
            brandedIconView.setVisibility(View.GONE);
        }
        actionBar.setVisibility(View.VISIBLE);

        if (orderTypeFragment != null && (!orderTypeFragment.isHidden())) {
            orderTypeFragment.onLoadingFinished();
        }
        if ((onboardingFragment != null) && (!onboardingFragment.isHidden())) {
            onboardingFragment.showView();
        }
    }

    /**
     * Mirrors onNewsClosed for the limitations screen: the toolbar comes back, the screen is
     * removed, its entry is popped, and the order flow opens with no delivery address.
     */
    public void returnFromLocationLimitations(OrderType orderType, final Address address) {

        setToolbarVisible(true);
        hideFragment(locationLimitationsFragment, true);
        try {
            getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        openOrderFlow(orderType, address, (StringPair)null);
    }

    public void dismissJoinTable(boolean clearSelection) {
        if (clearSelection) {
            clearLocationSelection();
        }
        // Nothing is removed or popped unless a join table was created at some point.
        if (joinTableFragment != null) {
            hideFragment(joinTableFragment, true);
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void setToolbarVisible(boolean visible) {
        if (visible) {
            // Only the alpha is animated; showLoading and hideLoading set the toolbar's visibility
            // separately.
            actionBar.animate().alpha(1.0f).start();
        } else {
            actionBar.animate().alpha(0.0f).start();
        }
    }

    private void openOrderFlow(OrderType orderType, Address location, StringPair bc) {
        final Address address = location;

        // Removes every overlay screen that exists and pops the stack. A failed pop runs the
        // pending transactions instead, and any other failure while hiding is ignored. The branded
        // claim keeps this runnable and runs it in onStop, after the restaurant screen is up.
        final Runnable onReady = new Runnable() {
            @Override
            public void run() {
                try {
                    if (chooseLocationFragment != null) {
                        hideFragment(chooseLocationFragment, true);
                    }
                    if (newsFragment != null) {
                        hideFragment(newsFragment, true);
                    }
                    if (joinTableFragment != null) {
                        hideFragment(joinTableFragment, true);
                    }
                    if (locationLimitationsFragment != null) {
                        hideFragment(locationLimitationsFragment, true);
                    }
                    try {
                        getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        getSupportFragmentManager().executePendingTransactions();
                    }

                } catch (Exception ex) {
                    // failures while hiding the screens are ignored
                }
            }
        };

        // The chosen address is saved before either branch, so the claim listener and the places
        // list both read the same location.
        getSession().getLocationManager().saveSession(address);
        // A logged-out user gets a branded claim for every type except pickup. On the first launch
        // of a fixed restaurant, the product code for this address and type is fetched; otherwise
        // the restaurant's location-id code is claimed.
        if (!CoreManager.getInstance().isLoggedIn() && orderType != OrderType.PICKUP) {
            if (CoreManager.getInstance().hasRestaurantSelected() && CoreManager.getInstance().isFirstLaunch()) {
                fetchBrandedLocation(orderType, address, onReady);
            } else {
                loadBrandedLocation(orderType, onReady);
            }
        } else {
            try {
                getSupportFragmentManager().popBackStack();
                // The pop runs now, so the places replace the screen under it, not the one it pops.
                getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            showPlaces(orderType, address, bc, true);
        }
    }

    private void loadBrandedLocation(final OrderType resolved, final Runnable onReady) {
        // A null onReady means an order-type button called this, so the overlay is shown here; the
        // order-flow callers leave the overlay alone.
        if (onReady == null) {
            showLoading();
        }
        CoreManager.getInstance().getSession().getValues().put("selectedOrderType", resolved);

        String restaurantId = CoreManager.getInstance().getLocationId();
        // The code is a fixed short-link prefix followed by the location id, tagged as branded.
        CodeResult code = new CodeResult("HTTP://SHORT.EXAMPLE/" + restaurantId, "branded");
        claimCode(code, resolved, onReady);
    }

    private void fetchBrandedLocation(final OrderType orderType, final Address address, final Runnable onReady) {
        if (cancelSource != null) {
            cancelSource.cancel();
        }
        cancelSource = new bolts.CancellationTokenSource();

        String locationId = CoreManager.getInstance().getRestaurantId();
        // Fetches the selected restaurant by id and claims the code of its first result's product
        // for this address and type. When the list is empty or no product matches, nothing happens
        // and no loading is shown or hidden.
        getSession().getDelivery().fetchRestaurantsByIds(Arrays.asList(locationId), cancelSource.getToken()).continueWith(new bolts.Continuation<List<Restaurant>, Void>() {
            @Override public Void then(bolts.Task<List<Restaurant>> task) {
                if (task.isCompleted() && (!task.isFaulted() && (!(task.isCancelled())))) {
                    if (task.getResult() != null && (!task.getResult().isEmpty())) {
                        Restaurant original = task.getResult().get(0);
                        Product product = original.findProductFor(address, orderType);
                        if (product != null) {
                            String link = product.getCode();
                            CodeResult code = new CodeResult("HTTP://SHORT.EXAMPLE/" + link, "branded");
                            claimCode(code, orderType, onReady);
                        }
                    }

                } else if (task.isFaulted()) {
                    // A failed fetch only shows the error message; a cancelled fetch is silently
                    // ignored.
                    Toast.makeText(HomeActivity.this, task.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
                return null;
            }
        });
    }

    private void showChooseLocation(OrderType orderType) {
        // A new picker instance is created every time and put on the back stack with horizontal
        // slides.
        chooseLocationFragment = ChooseLocationFragment.newInstance(orderType);
        showFragmentWithAnimations(chooseLocationFragment, Screen.CHOOSE_LOCATION.toString(), true, true,
            R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
    }


    private void showJoinTable(Transaction transaction) {
        // The overlay is removed 600 ms later, after the join table has begun sliding in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading(null);
            }
        }, 600);
        // Assigned before the dispatcher can call setListener on it.
        joinTableFragment = JoinTableFragment.newInstance(transaction);
        showFragmentWithAnimations(joinTableFragment, Screen.JOIN_TABLE.toString(), true, true,
            R.anim.slide_in_up, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_down);
    }

    private PlacesFragment getPlacesFragment(OrderType orderType, Address address, StringPair bc) {
        // One places fragment is reused for the whole activity; every call sets it up again with
        // the new type, address and delivery address.
        if (placesFragment == null) {
            placesFragment = PlacesFragment.newInstance();
        }

        placesFragment.setup(orderType, address, bc);
        return placesFragment;
    }

    private void showNews(OrderType orderType, Address address, AdCampaign campaign) {
        // The toolbar fades out for the news screen; onNewsClosed and the back handling fade it
        // back in.
        setToolbarVisible(false);
        newsFragment = NewsFragment.newInstance(orderType, address, campaign);
        showFragmentWithAnimations(newsFragment, Screen.NEWS_INFO.toString(), true, true,
            R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void showLocationLimitations(OrderType orderType, Address address, Venue suggestion) {
        setToolbarVisible(false);

        // A venue with the no-service flag in its mask marks the address as having no service and
        // saves it before the screen opens.
        if (suggestion != null && ServiceFlags.NO_SERVICE.matches(suggestion.getServiceMask())) {
            address.setNoService(true);
            getSession().getLocationManager().saveSession(address);
        }

        locationLimitationsFragment = LocationLimitationsFragment.newInstance(orderType, address, suggestion);
        showFragmentWithAnimations(locationLimitationsFragment, Screen.LOCATION_LIMITATIONS.toString(), true, true,
            R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void showPlaces(OrderType orderType, Address address, StringPair bc, boolean instantHide) {
        PlacesFragment places = getPlacesFragment(orderType, address, bc);
        // Shown but not added, so the fragment must already be in the container, as onCreate adds
        // it hidden. instantHide makes the outgoing screen disappear at once instead of fading
        // down.
        showFragmentWithAnimations(places, Screen.PLACES_TO_PLACE.toString(), true, false, R.anim.slide_in_up, instantHide? R.anim.invisible : R.anim.slide_out_down_fade,
            R.anim.slide_in_up_fade, R.anim.slide_out_down);
    }

    private void showFragment(android.support.v4.app.Fragment fragment, String tag, boolean addToStack, boolean animate) {
        if (animate) {
            // Always adds the fragment; animate only chooses between vertical slides and no
            // animation at all.
            showFragmentWithAnimations(fragment, tag, addToStack, true, R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down);
        } else {
            showFragmentWithAnimations(fragment, tag, addToStack, true, 0, 0, 0, 0);
        }
    }

    private void showFragmentWithAnimations(android.support.v4.app.Fragment fragment, String tag, boolean addToStack, boolean addFragment,
                                            int slide_in, int slide_out, int returnComeUp, int returnGoDown) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        // Custom animations apply only when an enter or pop-enter resource is given, and the zeros
        // from showFragment skip them.
        if (slide_in != 0 || returnComeUp != 0) {
            ft.setCustomAnimations(slide_in, slide_out, returnComeUp, returnGoDown);
        }
        if (addFragment) {
            ft.add(R.id.sp_fragments, fragment, tag);
        }
        // The visible screen is looked up before commit, so it is the screen being replaced, and
        // it is hidden in the same transaction.
        android.support.v4.app.Fragment current = findVisibleScreenFragment();
        if (current != null) {
            ft.hide(current);
        }

        if (addToStack) {
            // Back-stack entries are named with the tag, which is how getTopFragment finds the
            // fragment again.
            ft.addToBackStack(tag);
        }
        ft.show(fragment);
        // State loss is allowed so that calls arriving from async continuations after
        // onSaveInstanceState do not throw.
        ft.commitAllowingStateLoss();

        // Only the onboarding and order-type screens report a screen-open event.
        if (Screen.ONBOARDING.toString().equals(tag)) {
            AnalyticsTracker.getInstance().trackScreenOpened("home", "Onboarding");
        }
        if (Screen.ORDER_TYPE.toString().equals(tag)) {
            AnalyticsTracker.getInstance().trackScreenOpened("home", "Home");
        }
    }

    private void hideFragment(android.support.v4.app.Fragment fragment, boolean animate) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        if (animate) {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        }
        // The fragment is removed outright, not hidden, so it must be created again before it can
        // be shown.
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    private void addFragmentHidden(android.support.v4.app.Fragment fragment, String tag) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.sp_fragments, fragment, tag);
        ft.hide(fragment);
        ft.commitAllowingStateLoss();
    }

    private android.support.v4.app.Fragment getTopFragment() {
        android.support.v4.app.Fragment result = null;
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The last back-stack entry's name is used as a tag, and the result is dropped unless that
        // fragment is visible. For example, a stack of choose_location then places_to_place
        // returns the places fragment only while it is shown.
        if (count > 0) {
            result = fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
            if (result != null && !result.isVisible()) {
                result = null;
            }
        }
        return result;
    }

    @Override
    protected void bindDrawerInterface(final View tree, DrawerContent drawer) {
        drawer.setUser(getSession().getUser());
        drawer.setDrawerInterface(new DrawerMenuActions(this) {
            @Override
            public void closeDrawer() {
                // Closes the drawer through its own view.
                drawerLayout.closeDrawer(tree);
            }
        });
    }

    @Override
    public void deliver(UserInfo userInfo) {
        // Pushes user info that arrives through ValueListener into the drawer header.
        drawerView.setUser(userInfo);
    }

    private android.support.v4.app.Fragment findVisibleScreenFragment() {
        android.support.v4.app.Fragment result = null;
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        Screen[] possibleScreens = Screen.values();
        // The first visible fragment in enum order wins, so onboarding is found before order type
        // when both happen to be visible.
        for (Screen possible : possibleScreens) {
            android.support.v4.app.Fragment keep = fm.findFragmentByTag(possible.toString());
            if (keep != null && keep.isVisible()) {
                result = keep;
                break;
            }
        }

        return result;
    }

    private boolean isHotelScanEnabled() {
        // Off unless the preference is set.
        return CoreManager.getBooleanPref("enable_hotel_scan", false);
    }


    /**
     * Drops the saved session (DrawerBaseActivity's mark of a killed app), so the next place opens
     * as a new one; then releases the primary order and resets the restaurant and payment state,
     * but only when no fixed restaurant is selected, so a branded setup keeps its order.
     */
    private void clearLocationSelection() {
        CoreManager.removePref("LastAccessedRestaurant");
        CoreManager.removePref("LastAccessedLocationId");
        CheckoutScreen session = getSession();
        if (session.getPrimaryOrder() != null && (!CoreManager.getInstance().hasRestaurantSelected())) {
            session.getDelivery().removeRestaurant(session.getPrimaryOrder());
            session.setOrder((Restaurant) null);
            session.getRestaurant().refresh();
            session.getPayment().stopAutoUpdate();
        }
    }

    private void applyWindowInsets() {
        final View mainContent = findViewById(R.id.sp_main_content);
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(mainContent, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public android.support.v4.view.WindowInsetsCompat onApplyWindowInsets(View v, android.support.v4.view.WindowInsetsCompat insets) {
                // Stores the status-bar height for other screens and consumes the insets so child
                // views do not apply them a second time.
                CoreManager.putIntPref("StatusBarHeight", insets.getSystemWindowInsetTop());

                // Cutout information exists only from API 28, so the flag is written only there
                // and is false when the root insets are missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    CoreManager.putBooleanPref("HasCutout", getWindow().getDecorView().getRootWindowInsets() != null ? getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null : false);
                }
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    /**
     * Returns true whenever a limited screen was attached, which tells onCreate to delay hiding
     * the overlay. A fixed restaurant looks only at a limit of 1, which gives a dismissable
     * screen. Otherwise a count of 1 gives a dismissable screen, and a count of 2, or an area
     * change once the current year is past 2019, gives one without a close action. For example,
     * count 2 shows the details' code as the title.
     */
    private boolean handleAccessResult(OrderDetails2 details, boolean areaChanged) {
        boolean hide = false;

        if (CoreManager.getInstance().hasRestaurantSelected()) {
            if (details != null && details.getLimit() == 1) {
                showLimitedScreen(true, true, details.getCode(), details.getNotes());
                hide = true;
            }
        } else if (details != null && details.getCount() == 1) {
            showLimitedScreen(true, true, details.getCode(), details.getNotes());
            hide = true;
        } else if (((details != null && details.getCount() == 2) || (areaChanged && TimeUtils.INSTANCE.getCurrentYear() > 2019))) {
            // Details may be null here on the area-change path, so the title and message fall back
            // to null.
            showLimitedScreen(true, false, details != null ? details.getCode() : null, details != null ? details.getNotes() : null);
            hide = true;
        }
        return hide;
    }


    private void showLimitedScreen(boolean show, boolean dismiss, final String title, final String message) {
        if (show) {
            // A fixed restaurant gets the branded view, which only has the info-page action; the
            // title and message are ignored.
            if (CoreManager.getInstance().hasRestaurantSelected()) {
                limitedScreen = new BrandedDefenestrationView(this);
                limitedScreen.setContent(null, null, new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        IntentFactory.openUrl(HomeActivity.this, SettingsLoader.getAppConfig().getInfoUrl());
                    }
                });
            } else {
                limitedScreen = new DefenestrationView(this);

                // A dismissable screen gets a close action plus a store-page action. Otherwise the
                // only action opens the message as a link.
                if (dismiss) {
                    limitedScreen.setContent(title, new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View v) {
                            // Closing goes through the hide branch of this same method, which
                            // fades the view out and clears the field.
                            showLimitedScreen(false, true, title, message);
                        }
                    }, new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View v) {
                            IntentFactory.openStorePage(HomeActivity.this);
                        }
                    });
                } else {
                    limitedScreen.setContent(title, null, new DebouncedClickListener() {
                        @Override
                        protected void doOnClick(View v) {
                            openLink(message);
                        }
                    });
                }
            }


            ((ViewGroup)findViewById(android.R.id.content)).addView(limitedScreen, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The view is attached full-size over the content root, faded in, and then plays its
            // own entry animation.
            ViewAnimations.INSTANCE.fadeIn(limitedScreen, new Runnable() {
                @Override
                public void run() {
                    limitedScreen.animateIn();
                }
            });
        } else {
            if (limitedScreen != null) {
                // The field is cleared only after the fade-out finishes, so a back press during
                // the fade still sees a limited screen.
                ViewAnimations.INSTANCE.fadeOut(limitedScreen, new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup)findViewById(android.R.id.content)).removeView(limitedScreen);
                        limitedScreen = null;
                    }
                });
            }
        }
    }

    private void openLink(String link) {
        // An empty or null link falls back to a fixed address.
        if (!TextUtils.isEmpty(link)) {
            IntentFactory.openUrl(this, link);
        } else {
            IntentFactory.openUrl(this, "http://bit.ly/32s71yI");
        }
    }
}
