/*
 * Holds the app-wide session state and serves as the single entry point to it. The constructor
 * builds a fixed, ordered set of presenter and service components keyed by class, and most getters
 * look one of them up and cast it; many getters are aliases that return the same object. The
 * request manager and the retrying call scheduler are created lazily on first request.
 * showProgress and hideProgress start and stop the network layer and every component, and the
 * started flag makes repeat calls do nothing. Records and operations go to the OperationsSync
 * component, while setOrder tracks the current and pending restaurant and fires change signals.
 */
package com.evleto.android.session;

import bolts.CancellationTokenSource;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.evleto.android.EvleToApplicationImpl;
import com.evleto.android.MapActivity;
import com.evleto.android.R;
import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.NetworkChecker;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.connectivity.utils.NetworkUtils;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.SettingsPrefActivity;
import com.evleto.android.core.action.CodeDispatcher;
import com.evleto.android.core.action.CodeRouter;
import com.evleto.android.core.action.TableSession;
import com.evleto.android.core.calls.CallScheduler;
import com.evleto.android.core.calls.impl.ContentRequestAdapter;
import com.evleto.android.core.calls.impl.RequestAdapter;
import com.evleto.android.core.calls.impl.RetryingCallScheduler;
import com.evleto.android.core.calls.impl.ServerCallAdapter;
import com.evleto.android.core.calls.impl.SetAvatarCall;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFilter;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.session.CacheStore;
import com.evleto.android.core.payment.session.MenuTranslator;
import com.evleto.android.core.performance.PerformanceFeature;
import com.evleto.android.core.presenter.AutoCheckingModule;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.ConnectivityModule;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.GeoRepository;
import com.evleto.android.core.presenter.HotelService;
import com.evleto.android.core.presenter.HotelServiceImpl;
import com.evleto.android.core.presenter.LocationProvider;
import com.evleto.android.core.presenter.LocationService;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.MenuRepositoryImpl;
import com.evleto.android.core.presenter.OperationsSync;
import com.evleto.android.core.presenter.OperationsSyncPresenter;
import com.evleto.android.core.presenter.OrderPresenter;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.OrderSelectionPresenter;
import com.evleto.android.core.presenter.PresenterGate;
import com.evleto.android.core.presenter.RestaurantManager;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.ReviewContract;
import com.evleto.android.core.presenter.ReviewPresenter;
import com.evleto.android.core.presenter.RunnablePoster;
import com.evleto.android.core.presenter.ServiceDataPresenter;
import com.evleto.android.core.presenter.ServiceDataPresenterImpl;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.ShakePresenterImpl;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.SignalBusImpl;
import com.evleto.android.core.presenter.TableController;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.presenter.TagCloudPresenter;
import com.evleto.android.core.presenter.TagCloudPresenterImpl;
import com.evleto.android.core.presenter.UserAccountManager;
import com.evleto.android.core.presenter.ValueListener;
import com.evleto.android.core.l.b.dispatch.MiscService;
import com.evleto.android.core.l.b.dispatch.NetworkConnectivityListener;
import com.evleto.android.core.qrcode.CaptureActivity;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.ui.settings.SettingsActivity;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.analytics.Analytics;

import com.evleto.android.core.data.OrderItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements its three interfaces mostly by delegating to the components map, so most methods hold
 * no logic beyond a lookup and a cast.
 */
public class AppSession implements NetworkConnectivityListener, ValueListener, CheckoutScreen {

    private static final String TAG = "a";

    /**
     * LinkedHashMap keeps insertion order, so onStart and onStop reach components in the order the
     * constructor registers them. Most keys are the implementation class, but TagCloudPresenter
     * and ReviewContract are keyed by their interface. A getter must use the exact key that was
     * passed to put, or it gets null. A value cast to a type it doesn't implement throws
     * ClassCastException at the call.
     */
    private Map<Class<? extends CartListener>, CartListener> components = new LinkedHashMap<Class<? extends CartListener>, CartListener>();

    /**
     * Guards showProgress and hideProgress so that a second start, or a stop without a start, does
     * nothing.
     */
    private boolean started = false;

    private PackageManager packageManager;
    private String packageName;
    /**
     * Cached by getVersionName. It stays null if the package lookup fails, and then each later
     * call retries the lookup.
     */
    private String versionName;

    /**
     * Set from checkVersionChanged when the session starts and reset to false when it stops;
     * isLoggedIn returns it.
     */
    private boolean versionChanged = false;
    /**
     * Created once in the constructor and returned by getCacheStore and its aliases.
     */
    private CacheStore navigator;
    private List<OrderItem> orderHistory = new ArrayList<>();

    private MenuTranslator networkState;
    /**
     * Null until getAuthState first runs, which is why showProgress and hideProgress check it
     * before calling resume.
     */
    private RequestManager httpClient;

    /**
     * Null until getCurrency first runs; until then onNetworkConnectivityChange ignores
     * connectivity changes.
     */
    private CallScheduler syncManager;

    /**
     * Replaced on every checkReady call after the previous source is cancelled, so an older stock
     * lookup's token is cancelled when a newer lookup starts.
     */
    private CancellationTokenSource requestGroup = new CancellationTokenSource();

    /**
     * The current restaurant, written only through setOrder.
     */
    private Restaurant restaurant;
    /**
     * Holds the restaurant saved by clearSelection for dismissDialog to restore. getPaymentMethod
     * and getDeliveryInfo fall back to it while restaurant is null.
     */
    private Restaurant pendingRestaurant;
    /**
     * Set to true by clearSelection and overwritten by setSuspended.
     */
    private boolean restaurantSuspended;

    /**
     * Toggled by reload and clearState and reported by isOpen.
     */
    private boolean active;

    private boolean loggingEnabled = false;
    private boolean trackingEnabled = false;

    /**
     * Requires EvleToApplicationImpl.getInstance() to be available, because the package manager
     * and name are read from it. UserAccountManager and ConnectivityModule get onItemStart(this)
     * before they are registered. All components get onStart only later, from showProgress. The
     * order of the puts below sets the start and stop order.
     */
    public AppSession() {
        EvleToApplicationImpl app = EvleToApplicationImpl.getInstance();
        packageManager = app.getPackageManager();
        packageName = app.getPackageName();

        UserAccountManager userAccountManager = new UserAccountManager(this);
        userAccountManager.onItemStart(this);

        components.put(ServiceDataPresenterImpl.class, new ServiceDataPresenterImpl(this));
        components.put(UserAccountManager.class, userAccountManager);
        components.put(RestaurantManager.class, new RestaurantManager(this));
        components.put(TableController.class, new TableController(this));
        components.put(OperationsSyncPresenter.class, new OperationsSyncPresenter(this));
        components.put(OrderSelectionPresenter.class, new OrderSelectionPresenter(this));
        components.put(OrderPresenter.class, new OrderPresenter(this));
        components.put(CardRepository.class, new CardRepository(this));
        components.put(MenuRepositoryImpl.class, new MenuRepositoryImpl(this));
        components.put(SignalBusImpl.class, new SignalBusImpl(this));
        components.put(ShakePresenterImpl.class, new ShakePresenterImpl(this));
        components.put(LocationProvider.class, new LocationProvider(this));
        components.put(MiscService.class, new MiscService(this));
        components.put(HotelServiceImpl.class, new HotelServiceImpl(this));
        components.put(PerformanceFeature.class, new PerformanceFeature(this));
        components.put(TagCloudPresenter.class, new TagCloudPresenterImpl(this));
        components.put(ReviewContract.class, new ReviewPresenter(this));

        // ConnectivityModule is registered after the bulk of the components and AutoCheckingModule
        // last, so these two start after the others.
        ConnectivityModule connectivityModule = new ConnectivityModule(this);
        connectivityModule.onItemStart(this);
        components.put(ConnectivityModule.class, connectivityModule);
        components.put(AutoCheckingModule.class, new AutoCheckingModule(this));

        // Both objects are built after the components; MenuTranslator receives this session.
        navigator = new CacheStore();
        networkState = new MenuTranslator(this);
    }

    @Override
    public SessionService getSessionService() {
        return getAccountManager();
    }

    /**
     * The map is only filled in the constructor and no entry is removed here, so this lookup
     * returns the instance registered there.
     */
    public UserAccountManager getAccountManager() {
        return (UserAccountManager) components.get(UserAccountManager.class);
    }

    @Override
    public CacheStore getCacheStore() {
        return navigator;
    }

    @Override
    public String getVersionName() {
        // Lazily reads versionName from the installed package's PackageInfo on first use.
        if (versionName == null) {
            try {
                versionName = packageManager.getPackageInfo(packageName, 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is only printed; versionName stays null, so callers such as
                // normalizeVersion and checkVersionChanged must handle null.
                e.printStackTrace();
            }
        }
        return versionName;
    }

    @Override
    public String getName() {
        return packageName;
    }

    @Override
    public String getPhone() {
        // Returns the app_name string resource from the application's resources.
        return EvleToApplicationImpl.getInstance().getString(R.string.app_name);
    }

    @Override
    public void saveRecord(final Record order) {
        // If no OperationsSync is registered under the OperationsSyncPresenter key, the record is
        // dropped without any signal to the caller.
        OperationsSync opSync = (OperationsSync) components.get(OperationsSyncPresenter.class);
        if (opSync != null) {
            opSync.performTopic(order);
        }
    }


    @Override
    public bolts.Task<Boolean> checkRecord(Record order) {
        // Same lookup as saveRecord, but the asynchronous variant lets the caller observe the
        // outcome.
        OperationsSync opSync = (OperationsSync) components.get(OperationsSyncPresenter.class);
        if (opSync != null) {
            return opSync.performTopicAsync(order);
        } else {
            // Without a sync component the caller still gets a task, already completed with false,
            // so continuations run as usual.
            bolts.Task.TaskCompletionSource tcs = bolts.Task.create();
            tcs.setResult(false);
            return tcs.getTask();
        }
    }

    @Override
    public void addItem(Operation operation, OperationWriter writer) {
        // Wraps the single operation into a one-element list so that every add path ends in
        // addItemsWithOptions.
        addItemWithOptions(operation, writer, (RecordFilter) null);
    }

    @Override
    public void addItemWithOptions(Operation operation, OperationWriter writer, RecordFilter options) {
        // A fresh mutable list, so the writer never receives a caller-owned list on this path.
        List<Operation> operations = new ArrayList<Operation>();
        operations.add(operation);

        addItemsWithOptions(operations, writer, options);
    }

    @Override
    public void addItems(List<Operation> operations, OperationWriter writer) {
        addItemsWithOptions(operations, writer, (RecordFilter) null);
    }

    @Override
    public void addItemsWithOptions(final List<Operation> operations, final OperationWriter writer, RecordFilter options) {
        // Each add and load variant funnels here; the options argument may be null and is passed
        // through unchanged.
        OperationsSync opSync = (OperationsSync) components.get(OperationsSyncPresenter.class);
        if (opSync != null) {
            // The map is keyed by transaction id, and the LinkedHashMap keeps the list order. A
            // repeated id keeps its first position but the later operation's value. For example,
            // A(id 1), B(id 2), C(id 1) becomes {1: C, 2: B}.
            Map<String, Operation> operationsMap = new LinkedHashMap<String, Operation>();
            for (Operation operation : operations) {
                operationsMap.put(operation.getTransactionId(), operation);
            }
            opSync.getOperations(operationsMap, writer, options);
        } else {
            // With no sync component, the writer is completed at once with the original list and a
            // null second argument.
            writer.onComplete(operations, null);
        }
    }

    @Override
    public MenuTranslator getTranslator() {
        return networkState;
    }

    @Override
    public RestaurantService getDelivery() {
        return (RestaurantService) components.get(RestaurantManager.class);
    }

    @Override
    public TableManager getPayment() {
        return (TableManager) components.get(TableController.class);
    }

    @Override
    public OrderSelectionContract getOrderSummary() {
        return (OrderSelectionContract) components.get(OrderSelectionPresenter.class);
    }

    @Override
    public MenuRepository getRestaurant() {
        return (MenuRepository) components.get(MenuRepositoryImpl.class);
    }

    @Override
    public SignalBus getConfig() {
        return (SignalBus) components.get(SignalBusImpl.class);
    }

    /**
     * Returns the same AutoCheckingModule instance that getLocation exposes as a RunnablePoster.
     */
    public AutoCheckingModule getLocationState() {
        return (AutoCheckingModule) components.get(AutoCheckingModule.class);
    }

    @Override
    public RunnablePoster getLocation() {
        // Uses the AutoCheckingModule key, so the cast only holds while that module implements
        // RunnablePoster.
        return (RunnablePoster) components.get(AutoCheckingModule.class);
    }

    @Override
    public CheckoutService getPromotions() {
        return (CheckoutService) components.get(OrderPresenter.class);
    }

    @Override
    public CardRepository getTips() {
        return (CardRepository) components.get(CardRepository.class);
    }

    /**
     * Returns the MiscService registered in the constructor, viewed as a GeoRepository.
     */
    @Override
    public GeoRepository getFees() {
        return (GeoRepository) components.get(MiscService.class);
    }

    @Override
    public TagCloudPresenter getTax() {
        // This entry is keyed by the TagCloudPresenter interface, not by TagCloudPresenterImpl.
        return (TagCloudPresenter) components.get(TagCloudPresenter.class);
    }

    @Override
    public LocationService getReceipt() {
        return (LocationService) components.get(LocationProvider.class);
    }

    @Override
    public PerformanceFeature getAnalytics() {
        return (PerformanceFeature) components.get(PerformanceFeature.class);
    }

    @Override
    public HotelService getTracker() {
        return (HotelService) components.get(HotelServiceImpl.class);
    }

    @Override
    public ReviewContract getTimeSlot() {
        // Keyed by the ReviewContract interface; the stored value is a ReviewPresenter.
        return (ReviewContract) components.get(ReviewContract.class);
    }

    @Override
    public ServiceDataPresenter getBasket() {
        return (ServiceDataPresenter) components.get(ServiceDataPresenterImpl.class);
    }


    @Override
    public void addListener(PresenterGate listener) {
        // Listeners are kept by AutoCheckingModule. The null check covers a missing module, in
        // which case the listener is ignored.
        if (getLocationState() != null) {
            getLocationState().addListener(listener);
        }
    }

    @Override
    public void removeListener(PresenterGate listener) {
        // Removal goes to the same module that addListener used, so add and remove must be paired
        // through this session.
        if (getLocationState() != null) {
            getLocationState().removeListener(listener);
        }
    }


    @Override
    public RequestManager getAuthState() {
        // The manager is built on first use from the current settings and the app cache directory.
        // Later settings changes don't rebuild it.
        if (httpClient == null) {
            httpClient = new RequestManager(SettingsLoader.getSettings(), EvleToApplicationImpl.getInstance().getApplicationContext().getCacheDir()) {
                /**
                 * A signed call (one that carries the diner's credentials) answered with an
                 * authentication error means the sign-in went stale: the diner is logged out and
                 * the screens show the Warning_Need_Auth alert.
                 */
                @Override
                public void executeWithCallback(ServerRequest serverRequest, final ResponseListener listener, JsonParser parser, Callback callback) {
                    // Only calls made with a Callback get the wrapping listener. A call with a
                    // null callback passes the caller's listener straight through, so its
                    // authentication errors don't trigger onAuthenticationRequired.
                    super.executeWithCallback(serverRequest, callback == null ? listener : new ResponseListener() {
                        @Override
                        public void onSuccess(Response response) {
                            listener.onSuccess(response);
                        }

                        @Override
                        public void onError(Response response) {
                            ErrorType type = response.getError().getErrorType();
                            // Both authentication error types notify the account manager before
                            // the caller's onError runs, so the caller sees the state after that
                            // notification.
                            if (type == ErrorType.SERVER_AUTHENTICATION_ERROR || type == ErrorType.AUTHENTICATION_ERROR) {
                                getAccountManager().onAuthenticationRequired();
                            }
                            listener.onError(response);
                        }
                    }, parser, callback);
                }
            };
            // The connection checker is set after construction, so the manager has it before
            // getAuthState first returns it.
            httpClient.setConnectionChecker(new NetworkChecker(EvleToApplicationImpl.getInstance().getApplicationContext()));
        }
        return httpClient;
    }

    @Override
    public CallScheduler getCurrency() {
        // Building the scheduler calls getAuthState, so the first getCurrency call also creates
        // the request manager. SetAvatarCall is registered only once, when the scheduler is
        // created.
        if (syncManager == null) {
            syncManager = new RetryingCallScheduler(getAuthState());
            syncManager.register(new SetAvatarCall());
        }
        return syncManager;
    }

    @Override
    public void reload() {
        // Only flips the open flag; it does not restart components or reload data.
        active = true;
    }

    @Override
    public void clearState() {
        active = false;
    }

    @Override
    public boolean isOpen() {
        return active;
    }

    @Override
    public void showProgress() {
        // Runs only when not yet started. The steps run in order: the test-server toast, then the
        // version and language settings, then the version-change check. After those come the
        // network resume, the scheduler start and, last, every component's onStart. started is set
        // only after all of these finish.
        if (!started) {
            showTestServerToast();

            // Called for its side effect of caching versionName; the field is read directly on the
            // next line.
            getVersionName();
            if (versionName != null) {
                SettingsLoader.getSettings().setAppVersion(versionName);
            }
            SettingsLoader.getSettings().setAppLanguage(EvleToApplicationImpl.getInstance().getApplicationContext().getResources().getString(R.string.misc_lang));
            // checkVersionChanged stores the current version, so a restart after hideProgress
            // within the same install sees the stored value and reports false.
            versionChanged = checkVersionChanged();

            if (httpClient != null) {
                httpClient.resume();
            }

            // The scheduler is always started, but it is resumed only when the device is online.
            // Otherwise it waits for onNetworkConnectivityChange(true).
            getCurrency().start();

            if (NetworkUtils.isConnected(EvleToApplicationImpl.getInstance().getApplicationContext())) {
                getCurrency().resume();
            }

            // Components start in the map's insertion order, which is the constructor's
            // registration order.
            for (CartListener component : components.values()) {
                component.onStart();
            }

            started = true;
        }
    }

    @Override
    public void hideProgress() {
        // Components are stopped before the scheduler is paused and stopped. Clearing
        // versionChanged makes isLoggedIn return false until the next start.
        if (started) {
            for (CartListener component : components.values()) {
                component.onStop();
            }

            if (syncManager != null) {
                syncManager.pause();
                syncManager.stop();
            }

            if (httpClient != null) {
                httpClient.resume();
            }

            started = false;
            versionChanged = false;
        }
    }

    @Override
    public void setInteractive(boolean interactive) {
        // Stores the flag in loggingEnabled.
        loggingEnabled = interactive;
    }

    /**
     * Each of these methods returns the fixed Activity class that callers open for the role named
     * by the method.
     */
    @Override
    public Class getHomeClass() {
        return RestaurantActivity.class;
    }

    @Override
    public Class getCartClass() {
        return HomeActivity.class;
    }

    @Override
    public Class getMenuClass() {
        return MapActivity.class;
    }

    @Override
    public Class getOrderClass() {
        return CaptureActivity.class;
    }

    @Override
    public Class getPaymentClass() {
        return SettingsActivity.class;
    }

    @Override
    public Class getSettingsClass() {
        return SettingsPrefActivity.class;
    }

    @Override
    public CodeDispatcher getSettings() {
        // Returns the process-wide CodeRouter singleton rather than a per-session object.
        return CodeRouter.getInstance();
    }


    private void showTestServerToast() {
        // The preference is stored as a string. Boolean.parseBoolean is true only for "true",
        // ignoring case, so a missing or other value shows no toast.
        String testServer = EvleToApplicationImpl.loadPreference("testServer");
        boolean test = testServer != null && Boolean.parseBoolean(testServer);
        if (test) {
            Toast.makeText(EvleToApplicationImpl.getInstance(),
                    "Loading test server configurations!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean checkCode(String version) {
        // True only when the given version sorts after the current one, as decided by
        // isNewerThanCurrent.
        return isNewerThanCurrent(version);
    }

    private boolean isNewerThanCurrent(String version) {
        String currentVersion = normalizeVersion(versionName);
        return version != null && currentVersion != null &&
                version.compareTo(currentVersion) > 0;
    }

    // Zero-pads a four-part version so that versions can be compared as strings
    private String normalizeVersion(String version) {
        if (version != null) {
            String[] tmp = version.split("\\.");
            if (tmp != null && tmp.length == 4) {
                return String.format("%02d.%02d.%02d.%04d",
                        Integer.parseInt(tmp[0]),
                        Integer.parseInt(tmp[1]),
                        Integer.parseInt(tmp[2]),
                        Integer.parseInt(tmp[3]));
            }
        }
        return null;
    }

    @Override
    public void deliver(UserInfo profile) {
        // profile is dereferenced for the log line, so it must not be null. Afterwards the
        // AVATAR_CHANGED counter is incremented on the signal bus.
        CoreUtils.logDebug(TAG, "Notifications settings changes: " + profile.getCode() + "-" + profile.getDescription() + "-" + profile.getNickname());
        getConfig().incrementCounters(EventType.AVATAR_CHANGED);
    }

    @Override
    public void resetState() {
        // getTitle returns "" when no registration id is stored, so unregistering happens only for
        // a device that has one.
        if (!getTitle().isEmpty()) {
            getAccountManager().unregisterDevice(getTitle());
        }
    }


    @Override
    public void onNetworkConnectivityChange(boolean available) {
        // Connectivity changes are ignored until getCurrency has created the scheduler. After
        // that, the scheduler and AutoCheckingModule are paused or resumed together.
        if (syncManager != null) {
            if (available) {
                syncManager.resume();
                getLocationState().resume();
            } else {
                syncManager.pause();
                getLocationState().pause();
            }
        }
    }

    @Override
    public void showEmptyState() {
        // Only fires TABLE_CHANGE on the signal bus; no state changes here.
        getConfig().fire(EventType.TABLE_CHANGE);
    }

    @Override
    public UserInfo getCart() {
        // The current user comes from the account manager, or null when no account manager is
        // returned.
        SessionService service = getAccountManager();
        return service != null ? service.getCurrentUser() : null;
    }

    @Override
    public void refreshCart() {
        SessionService service = getAccountManager();
        if (service != null) {
            // Logs the user out through the account manager.
            service.logout();
        }
    }

    @Override
    public Menu getMenu() {
        // Null when no restaurant is current, even if a pending restaurant is saved.
        return restaurant != null ? restaurant.getCurrentMenu() : null;
    }

    @Override
    public List<Address3> getOffers() {
        return getAccountManager().getOrders();
    }

    @Override
    public List<Shortcut> getSelections() {
        return getAccountManager().getFavourites();
    }

    @Override
    public Restaurant getPrimaryOrder() {
        return restaurant;
    }

    @Override
    public Restaurant getSecondaryOrder() {
        return pendingRestaurant;
    }

    @Override
    public void setOrder(Restaurant order) {
        // Analytics is updated on every call, including with null. The change signals fire when
        // the previous value was null, or when both are set and their ids differ. For example, A
        // to B fires, A to another object with A's id doesn't, A to null doesn't, and null to null
        // fires.
        Restaurant oldValue = restaurant;
        restaurant = order;

        Analytics.getInstance().setRestaurant(order);

        // Compares by getId().equals, so a set restaurant must have a non-null id.
        if (oldValue == null || (order != null && !oldValue.getId().equals(order.getId()))) {
            getConfig().incrementCounters(EventType.RESTAURANT_CHANGED);
            getConfig().fire(EventType.RESTAURANT_CHANGED);
        }
    }

    @Override
    public void clearSelection() {
        // The pending restaurant must be read before setOrder(null) clears the current one. Per
        // setOrder's rule, clearing a set restaurant fires no change signal.
        restaurantSuspended = true;
        pendingRestaurant = getPrimaryOrder();
        setOrder(null);
    }

    @Override
    public void dismissDialog() {
        // Restores the saved restaurant but leaves pendingRestaurant set.
        setOrder(pendingRestaurant);
    }

    @Override
    public void showError() {
        getAccountManager().registerDevice();
    }

    @Override
    public void registerDevice(SessionService.DeviceRegisterCallback callback) {
        getAccountManager().registerDevice(callback);
    }

    @Override
    public Order2 getPaymentMethod() {
        // Falls back to the pending restaurant, so the table stays reachable while the selection
        // is cleared by clearSelection.
        Restaurant order = restaurant != null ? restaurant : pendingRestaurant;
        return order != null ? order.getCurrentTable() : null;
    }

    @Override
    public Order2 getDeliveryInfo() {
        Restaurant order = restaurant != null ? restaurant : pendingRestaurant;
        // Same fallback as getPaymentMethod, but asks the restaurant for getCurrentTableCopy
        // instead of getCurrentTable.
        return order != null ? order.getCurrentTableCopy() : null;
    }

    @Override
    public Address3 getCustomer() {
        // The location is resolved in order. With no table, the table initializer's location is
        // used. With a seated table, the table's geo point is used. With an unseated table,
        // nothing is found at this stage. In every case a null result falls back to the account
        // manager's restaurant location.
        Order2 table = getPaymentMethod();
        Address3 location = null;

        if (table == null) {
            TableSession session = getPayment().getTableInitializer();
            if (session != null) {
                location = session.getLocation();
            }
        } else if (table.isSeated()) {
            location = table.getGeoPoint();
        }

        if (location == null) {
            location = getAccountManager().getRestaurant();
        }

        return location;
    }

    @Override
    public void navigateBack() {
        Restaurant order = restaurant;
        if (order != null) {
            // Acts only on the current restaurant; a restaurant held only as pending is left
            // alone.
            order.copyCurrentTable();
        }
    }

    @Override
    public Callback getAccountCallback() {
        return providerFor(getCart());
    }

    @Override
    public Callback providerFor(UserInfo account) {
        // The first match wins: tokens, then an account, then a pending token. An account with
        // tokens and an account gets a ContentRequestAdapter. A null account, or one with none of
        // the three, yields null.
        if (account != null) {
            if (account.hasTokens()) {
                return new ContentRequestAdapter(account);
            } else if (account.hasAccount()) {
                return new RequestAdapter(account.getAccount());
            } else if (account.hasPendingToken()) {
                return new ServerCallAdapter(account);
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean val) {
        trackingEnabled = val;
    }

    @Override
    public boolean isLoggedIn() {
        // Returns the version-changed flag computed at session start, which is false whenever the
        // session is stopped.
        return versionChanged;
    }

    @Override
    public String getTitle() {
        // Reads the registration_id preference and maps a missing value to "", so callers can test
        // isEmpty without a null check.
        String id = CoreManager.getStringPref("registration_id");
        return id == null ? "" : id;
    }

    @Override
    public bolts.Task<Boolean> checkReady() {
        // Completes with false immediately when no menu is current, without touching requestGroup.
        Menu menu = getMenu();
        final bolts.TaskCompletionSource<Boolean> completion = new bolts.TaskCompletionSource<>();
        if (menu != null) {
            // Cancelling the previous source before replacing it signals any stock lookup still
            // running from an earlier call.
            requestGroup.cancel();
            requestGroup = new CancellationTokenSource();

            getRestaurant().getOptionsForItem(
                    menu.getInfo().getRestaurantId(), menu.getInfo().getId(),
                    getPaymentMethod(), getAccountManager().getRestaurant(),
                    requestGroup.getToken())
                    .continueWith(new bolts.Continuation<StockLookup, Void>() {
                        @Override
                        public Void then(bolts.Task<StockLookup> task) {
                            // The cancellation check reads the requestGroup field when the
                            // continuation runs, so it sees whichever source is current at that
                            // moment.
                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && !requestGroup.isCancellationRequested()) {
                                // The result is written into the menu current when the task
                                // finishes, and MENU_STOCKS_UPDATED fires only if such a menu
                                // exists. The task still completes with true even when no menu is
                                // current.
                                Menu current = getMenu();
                                if (current != null) {
                                    current.setLookup(task.getResult());
                                    getConfig().fire(EventType.MENU_STOCKS_UPDATED);
                                }
                                completion.setResult(true);
                            } else {
                                // Faulted, cancelled or superseded lookups all complete with false
                                // and never write the lookup.
                                completion.setResult(false);
                            }
                            return null;
                        }
                    });
        } else {
            completion.setResult(false);
        }

        return completion.getTask();
    }

    private boolean checkVersionChanged() {
        // A missing stored version counts as changed. The new version is saved only when it could
        // be read, so a failed lookup reports changed again next time. For example, stored "1.0"
        // and current "1.1" gives true and saves "1.1", and the next call returns false.
        String oldVersion = EvleToApplicationImpl.loadPreference("appVersionName");
        String currentVersion = getVersionName();

        boolean changed = (oldVersion == null || !oldVersion.equals(currentVersion));
        if (changed && currentVersion != null) {
            EvleToApplicationImpl.savePreference("appVersionName", currentVersion);
        }
        return changed;
    }

    // The names the callers reach the session's components and records by.
    @Override
    public SessionService getTotals() {
        return getAccountManager();
    }

    @Override
    public SignalBus getSignalBus() {
        return getConfig();
    }

    @Override
    public SignalBus getSignalSource() {
        return getConfig();
    }

    @Override
    public SignalBus getEventBus() {
        return getConfig();
    }

    @Override
    public SignalBus getEventManager() {
        return getConfig();
    }

    @Override
    public SignalBus getSignals() {
        return getConfig();
    }

    @Override
    public RequestManager getRequestManager() {
        // Each request-manager alias goes through getAuthState, so the first call through any of
        // them creates the manager.
        return getAuthState();
    }

    @Override
    public CallScheduler getImageRequests() {
        // Goes through getCurrency, so calling it creates the scheduler and the request manager if
        // they don't exist yet.
        return getCurrency();
    }

    @Override
    public UserInfo getUser() {
        return getCart();
    }

    @Override
    public UserInfo getUserInfo() {
        return getCart();
    }

    @Override
    public UserInfo getCurrentUser() {
        return getCart();
    }

    @Override
    public Callback getAuth(UserInfo user) {
        return providerFor(user);
    }

    @Override
    public Callback parserFor(UserInfo user) {
        return providerFor(user);
    }

    @Override
    public Callback getConnectionCheckerFor(UserInfo user) {
        return providerFor(user);
    }

    @Override
    public Callback getDefaultAuth() {
        return getAccountCallback();
    }

    @Override
    public Callback getConnectionChecker() {
        return getAccountCallback();
    }

    @Override
    public Callback getRetryPolicy() {
        return getAccountCallback();
    }

    @Override
    public RequestManager getExecutor() {
        return getAuthState();
    }

    @Override
    public Callback getPresenterHandle() {
        return getAccountCallback();
    }

    @Override
    public SessionService getSessionStore() {
        return getAccountManager();
    }

    @Override
    public SessionService getUserService() {
        return getAccountManager();
    }

    @Override
    public RestaurantService getRestaurantService() {
        return getDelivery();
    }

    @Override
    public Restaurant getCurrentRestaurant() {
        return getPrimaryOrder();
    }

    @Override
    public Restaurant getSelectedRestaurant() {
        return getPrimaryOrder();
    }

    /**
     * Returns the current restaurant and changes no state.
     */
    @Override
    public Restaurant enableSplitPayments() {
        return getPrimaryOrder();
    }

    @Override
    public void setSuspended(boolean suspended) {
        // Overwrites the flag that clearSelection sets to true.
        restaurantSuspended = suspended;
    }

    @Override
    public LocationService getLocationService() {
        return getReceipt();
    }

    @Override
    public LocationService getLocationResolver() {
        return getReceipt();
    }

    @Override
    public CacheStore getValues() {
        return getCacheStore();
    }

    @Override
    public CacheStore getSessionState() {
        return getCacheStore();
    }

    @Override
    public RunnablePoster getPresenterGate() {
        return getLocation();
    }

    @Override
    public CardRepository getPaymentManager() {
        return getTips();
    }

    @Override
    public CardRepository getPaymentStore() {
        return getTips();
    }

    @Override
    public Order2 getCurrentOrder() {
        return getPaymentMethod();
    }

    @Override
    public Order2 getCurrentTable() {
        return getPaymentMethod();
    }

    @Override
    public CheckoutService getCheckoutService() {
        return getPromotions();
    }

    @Override
    public MenuRepository getMenuRepository() {
        return getRestaurant();
    }

    @Override
    public OrderSelectionContract getOrderSelection() {
        return getOrderSummary();
    }

    @Override
    public HotelService getHotelService() {
        return getTracker();
    }

    @Override
    public CodeDispatcher getCodeDispatcher() {
        return getSettings();
    }

    @Override
    public String getVersion() {
        return getVersionName();
    }

    @Override
    public String getPushToken() {
        return getTitle();
    }

    @Override
    public List<Address3> getAllAddresses() {
        return getOffers();
    }

    @Override
    public List<Shortcut> getAllFavourites() {
        return getSelections();
    }

    /**
     * The orders of the user's history loaded in this session; a logout or a change of history
     * empties it.
     */
    @Override
    public List<OrderItem> getOrderHistory() {
        // Returns the field itself, so changes a caller makes to the list are seen by every other
        // caller.
        return orderHistory;
    }

    @Override
    public void addItem(Record record) {
        // Each record alias routes to saveRecord, so a record is dropped when no sync component is
        // registered.
        saveRecord(record);
    }

    @Override
    public void execute(Record record) {
        saveRecord(record);
    }

    @Override
    public void submit(Record record) {
        saveRecord(record);
    }

    @Override
    public void onEvent(Record record) {
        saveRecord(record);
    }

    @Override
    public void onEvent(SessionService.DeviceRegisterCallback callback) {
        registerDevice(callback);
    }

    @Override
    public bolts.Task<Boolean> executeAsync(Record record) {
        // These asynchronous aliases return checkRecord's task, which is already completed with
        // false when no sync component is registered.
        return checkRecord(record);
    }

    @Override
    public bolts.Task<Boolean> submitForResult(Record record) {
        return checkRecord(record);
    }

    @Override
    public bolts.Task<Boolean> removeAction(Record record) {
        return checkRecord(record);
    }

    @Override
    public void startTopic(PresenterGate gate) {
        // Scheduling and unscheduling only add or remove the gate as an AutoCheckingModule
        // listener.
        addListener(gate);
    }

    @Override
    public void schedule(PresenterGate gate) {
        addListener(gate);
    }

    @Override
    public void stopSchedule(PresenterGate gate) {
        removeListener(gate);
    }

    @Override
    public void cancelSchedule(PresenterGate gate) {
        removeListener(gate);
    }

    @Override
    public void loadOperations(List<Operation> operations, OperationWriter writer) {
        // Both overloads reach addItemsWithOptions; this one passes a null filter.
        addItems(operations, writer);
    }

    @Override
    public void loadOperations(List<Operation> operations, OperationWriter writer, RecordFilter filter) {
        addItemsWithOptions(operations, writer, filter);
    }

    @Override
    public SessionService getAddressService() {
        return getAccountManager();
    }

    @Override
    public SessionService getAddressBook() {
        return getAccountManager();
    }

    @Override
    public SessionService getLanguageManager() {
        return getAccountManager();
    }

    @Override
    public SessionService getTranslations() {
        return getAccountManager();
    }

    @Override
    public MenuTranslator getTranslationManager() {
        return getTranslator();
    }

    @Override
    public SessionService getAccount() {
        return getAccountManager();
    }

    @Override
    public SessionService getServerInfo() {
        return getAccountManager();
    }

    @Override
    public TableManager getTableService() {
        return getPayment();
    }

    @Override
    public RestaurantService getModifierRegistry() {
        return getDelivery();
    }

    @Override
    public LocationService getPaymentLocation() {
        return getReceipt();
    }

    @Override
    public LocationService getGeocoder() {
        return getReceipt();
    }

    @Override
    public CheckoutService getOrderService() {
        return getPromotions();
    }

    @Override
    public CacheStore getStorage() {
        return getCacheStore();
    }

    @Override
    public CacheStore getRegistry() {
        return getCacheStore();
    }

    @Override
    public UserInfo getAppConfig() {
        return getCart();
    }

    @Override
    public Restaurant getCurrentPlace() {
        return getPrimaryOrder();
    }

    @Override
    public Order2 getGroupOrder() {
        return getPaymentMethod();
    }

    @Override
    public Order2 getTrackedOrder() {
        return getPaymentMethod();
    }

    @Override
    public Order2 getActiveOrder() {
        return getPaymentMethod();
    }

    @Override
    public void disablePush() {
        // Unregisters the device through resetState, which does nothing when no registration id is
        // stored.
        resetState();
    }

    @Override
    public void isDataGenerated() {
        // Calls showError, which registers the device through the account manager without a
        // callback.
        showError();
    }

    @Override
    public SessionService getLocationManager() {
        return getAccountManager();
    }

    @Override
    public SessionService getPresenter() {
        return getAccountManager();
    }

    @Override
    public SessionService getUserStore() {
        return getAccountManager();
    }

    @Override
    public CacheStore getFlags() {
        return getCacheStore();
    }

    @Override
    public ServiceDataPresenter getStatusService() {
        return getBasket();
    }

    @Override
    public CardRepository getPaymentService() {
        return getTips();
    }
}
