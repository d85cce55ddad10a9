/*
 * Host contract for a checkout session that screens implement. It covers UI hooks for progress,
 * empty state, errors and navigation, and accessors for the cart, menu, selected restaurants and
 * order data. It also exposes the service, repository and bus objects that helpers reach through
 * it. MenuTranslator, for one, reads the menu, primary order and cart here, saves language
 * settings via getTotals, fetches published items via getRestaurant and fires events on getConfig.
 * Several getters share a return type, such as the SignalBus, SessionService and CacheStore
 * groups, and the interface alone does not say whether they return the same objects. Connectivity
 * and value callbacks come from its two parent interfaces.
 */
package com.evleto.android.core.payment;

import bolts.Task;

import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.core.action.CodeDispatcher;
import com.evleto.android.core.calls.CallScheduler;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFilter;
import com.evleto.android.core.payment.session.CacheStore;
import com.evleto.android.core.payment.session.MenuTranslator;
import com.evleto.android.core.performance.PerformanceFeature;
import com.evleto.android.core.presenter.CardRepository;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.GeoRepository;
import com.evleto.android.core.presenter.HotelService;
import com.evleto.android.core.presenter.LocationService;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.PresenterGate;
import com.evleto.android.core.presenter.ReviewContract;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.RunnablePoster;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.presenter.TagCloudPresenter;
import com.evleto.android.core.presenter.ServiceDataPresenter;
import com.evleto.android.core.presenter.ValueListener;
import com.evleto.android.core.l.b.dispatch.NetworkConnectivityListener;

import com.evleto.android.core.data.OrderItem;

import java.util.List;

public interface CheckoutScreen extends NetworkConnectivityListener, ValueListener {
    public void showProgress();
    public void hideProgress();
    public void showEmptyState();

    /**
     * MenuTranslator reads the display name from this when it builds the LanguageSetting for a
     * finished translation load, so it must be non-null at that point.
     */
    public UserInfo getCart();
    public void refreshCart();
    /**
     * MenuTranslator asks for this on every call instead of caching it; a null menu makes its
     * language getters return null and skips applying translations.
     */
    public Menu getMenu();
    public List<Address3> getOffers();
    public List<Shortcut> getSelections();
    /**
     * Its tagline is compared with a setting's language code to decide whether a translation
     * applies, and its restaurant id keys every published-items fetch, so it must be non-null
     * whenever translations are loaded.
     */
    public Restaurant getPrimaryOrder();
    public Restaurant getSecondaryOrder();
    public void clearSelection();
    public void dismissDialog();
    public void showError();
    public Order2 getPaymentMethod();
    public Order2 getDeliveryInfo();
    public Address3 getCustomer();
    public void navigateBack();
    public Callback getAccountCallback();
    public boolean isLoggedIn();
    public String getTitle();

    /**
     * These return raw Class values with no type parameter, so callers get no compile-time check
     * of which type each one names.
     */
    public Class getHomeClass();
    public Class getCartClass();
    public Class getMenuClass();

    public Class getOrderClass();
    public Class getPaymentClass();
    public Class getSettingsClass();


    /**
     * Takes the cart as input, unlike getAccountCallback, which takes no argument.
     */
    public Callback providerFor(UserInfo cart);

    /**
     * The returned CacheStore keeps its entries in a plain HashMap keyed by string.
     */
    public CacheStore getCacheStore();
    /**
     * The abstract modifier is redundant here, because interface methods without a body are
     * implicitly public and abstract like the rest.
     */
    public abstract void setOrder(Restaurant order);
    public abstract void setInteractive(boolean interactive);
    public abstract void registerDevice(SessionService.DeviceRegisterCallback deviceRegisterCallback);
    public abstract void addListener(PresenterGate presenterGate);

    public void saveRecord(Record source);
    public void addItem(Operation menuItem, OperationWriter pres);
    public void addItemWithOptions(Operation rec, OperationWriter presenter, RecordFilter opts);
    public void addItems(List<Operation> opts, OperationWriter pres);
    public void addItemsWithOptions(List<Operation> opts, OperationWriter pres, RecordFilter recordFilter);
    public boolean checkCode(String code);
    public abstract CodeDispatcher getSettings();
    public void resetState();
    /**
     * Returns a Bolts Task, so callers chain a continuation on the Boolean result instead of
     * blocking for it.
     */
    public abstract Task<Boolean> checkReady();
    public abstract Task<Boolean> checkRecord(Record record);
    public String getVersionName();
    public abstract void removeListener(PresenterGate presenterGate);
    public abstract void setEnabled(boolean enabled);
    public abstract String getName();
    public abstract String getPhone();
    public abstract RestaurantService getDelivery();
    /**
     * The translator holds a CheckoutScreen as its host and reads the menu, orders and services
     * back through it.
     */
    public abstract MenuTranslator getTranslator();
    public abstract TableManager getPayment();
    public abstract OrderSelectionContract getOrderSummary();
    /**
     * MenuTranslator stores the chosen LanguageSetting through this service, using saveCard when
     * no translation applies and setSelectedCard otherwise.
     */
    public abstract SessionService getTotals();
    public abstract SessionService getSessionService();
    /**
     * MenuTranslator fetches published translation data through this repository, with one call for
     * the menu, one for options and one per section.
     */
    public abstract MenuRepository getRestaurant();
    /**
     * MenuTranslator triggers EventType.UPDATE_TRANSLATION on this bus after a language switch
     * finishes without being cancelled.
     */
    public abstract SignalBus getConfig();
    public abstract RunnablePoster getLocation();
    public abstract CheckoutService getPromotions();
    public abstract CardRepository getTips();
    public abstract GeoRepository getFees();
    public abstract TagCloudPresenter getTax();
    public abstract LocationService getReceipt();
    public abstract PerformanceFeature getAnalytics();
    public abstract HotelService getTracker();
    public abstract ReviewContract getTimeSlot();


    public abstract ServiceDataPresenter getBasket();

    public boolean isOpen();
    public void reload();
    public void clearState();

    public RequestManager getAuthState();

    /**
     * Declared without modifiers; interface members are public and abstract all the same, as is
     * every declaration below.
     */
    CallScheduler getCurrency();

    // The names the callers reach the session's components and records by.
    SignalBus getSignalBus();
    SignalBus getSignalSource();
    SignalBus getEventBus();
    SignalBus getEventManager();
    SignalBus getSignals();
    RequestManager getRequestManager();
    CallScheduler getImageRequests();
    /**
     * Three UserInfo getters under different names; nothing in the interface ties any of them to
     * the result of getCart.
     */
    UserInfo getUser();
    UserInfo getUserInfo();
    UserInfo getCurrentUser();
    Callback getAuth(UserInfo user);
    Callback parserFor(UserInfo user);
    Callback getConnectionCheckerFor(UserInfo user);
    Callback getDefaultAuth();
    Callback getConnectionChecker();
    Callback getRetryPolicy();
    RequestManager getExecutor();
    Callback getPresenterHandle();
    SessionService getAccountManager();
    SessionService getSessionStore();
    SessionService getUserService();
    RestaurantService getRestaurantService();
    Restaurant getCurrentRestaurant();
    Restaurant getSelectedRestaurant();
    Restaurant enableSplitPayments();
    void setSuspended(boolean suspended);
    LocationService getLocationService();
    LocationService getLocationResolver();
    CacheStore getValues();
    CacheStore getSessionState();
    RunnablePoster getPresenterGate();
    CardRepository getPaymentManager();
    CardRepository getPaymentStore();
    Order2 getCurrentOrder();
    Order2 getCurrentTable();
    CheckoutService getCheckoutService();
    MenuRepository getMenuRepository();
    OrderSelectionContract getOrderSelection();
    HotelService getHotelService();
    CodeDispatcher getCodeDispatcher();
    String getVersion();
    String getPushToken();
    List<Address3> getAllAddresses();
    List<Shortcut> getAllFavourites();
    List<OrderItem> getOrderHistory();
    /**
     * This overloads addItem(Operation, OperationWriter), and the compiler picks between them by
     * the argument's static type.
     */
    void addItem(Record record);
    void execute(Record record);
    void submit(Record record);
    /**
     * These two onEvent overloads differ only in parameter type, so a call with a bare null
     * argument is ambiguous and needs a cast.
     */
    void onEvent(Record record);
    void onEvent(SessionService.DeviceRegisterCallback callback);
    /**
     * These return Bolts Tasks of Boolean, like checkReady and checkRecord.
     */
    Task<Boolean> executeAsync(Record record);
    Task<Boolean> submitForResult(Record record);
    Task<Boolean> removeAction(Record record);
    void startTopic(PresenterGate presenterGate);
    void schedule(PresenterGate presenterGate);
    void stopSchedule(PresenterGate presenterGate);
    void cancelSchedule(PresenterGate presenterGate);
    void loadOperations(List<Operation> operations, OperationWriter writer);
    /**
     * This overload adds a RecordFilter, mirroring the pair addItems and addItemsWithOptions.
     */
    void loadOperations(List<Operation> operations, OperationWriter writer, RecordFilter filter);
    SessionService getAddressService();
    SessionService getAddressBook();
    SessionService getLanguageManager();
    SessionService getTranslations();
    MenuTranslator getTranslationManager();
    SessionService getAccount();
    SessionService getServerInfo();
    TableManager getTableService();
    RestaurantService getModifierRegistry();
    LocationService getPaymentLocation();
    LocationService getGeocoder();
    CheckoutService getOrderService();
    CacheStore getStorage();
    CacheStore getRegistry();
    UserInfo getAppConfig();
    Restaurant getCurrentPlace();
    Order2 getGroupOrder();
    Order2 getTrackedOrder();
    Order2 getActiveOrder();
    void disablePush();
    void isDataGenerated();
    SessionService getLocationManager();
    SessionService getPresenter();
    SessionService getUserStore();
    CacheStore getFlags();
    ServiceDataPresenter getStatusService();
    CardRepository getPaymentService();
}
