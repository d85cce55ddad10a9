/*
 * Loads and caches a restaurant's menu and related data for a checkout host, and turns server
 * requests into listener callbacks or bolts Tasks. A menu is first built from the restaurant's
 * current menu data as placeholder sections. MenuLoader then either fills those sections through
 * host item operations and resolves the menu options, or, for dot-prefixed claimed codes, fetches
 * the full menu content from the server. Callers waiting through addGetMenuListener are queued per
 * restaurant id in menuCallbacks and are released together when one load finishes. Recovered cart
 * items and option groups live in itemCache and optionCache, and a stock schedule is attached to
 * the host between onStart and onStop and is rebuilt by saveSetting.
 */
package com.evleto.android.core.presenter;

import android.text.TextUtils;
import android.util.Pair;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.RequestExecutor;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.action.TableCodeHandler;
import com.evleto.android.core.adapters.ItemOptionsParser;
import com.evleto.android.core.adapters.MenuAdapter;
import com.evleto.android.core.adapters.SectionParser;
import com.evleto.android.core.adapters.StockParser;
import com.evleto.android.core.command.BareTarget;
import com.evleto.android.core.command.MenuTarget;
import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.data.VenueInfo;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuData;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.proxy.CallbackProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the MenuRepository the host asks for menus, published items, nearby searches and stock
 * lookups, and also listens for MENU_STOCKS_CHANGED signals.
 */
public class MenuRepositoryImpl extends AbstractSignalSource implements SignalBus.SignalListener, MenuRepository {

    private static final String TAG = "v";

    /**
     * Schedule that hands the stock target to the host. It is null until createStockSchedule runs
     * and is reset to null by refresh, so onStart and onStop attach or detach it only when it
     * exists.
     */
    private TaskSchedule stockSchedule;
    private SectionList sectionList;
    /**
     * Stock topic target, built on the schedule's first run and reused on later runs. refresh
     * clears it together with stockSchedule.
     */
    private BareTarget bareTarget;

    /**
     * The most recent published-items request. recoverItems and recoverItemsWithRetry call
     * setCancel on it before they replace it.
     */
    private CancelablePublishedItemsListener publishedItemsRequest;
    /**
     * Recovered items keyed by id. The map is null until a recovery delivers a result, and
     * recoverItems sets it back to null when it starts.
     */
    private Map<String, MenuItem2> itemCache;
    /**
     * Recovered option groups, stored under their response key and possibly also under an alias
     * built in the recovery callbacks.
     */
    private Map<String, ModifierGroup> optionCache;
    /**
     * Listeners waiting for a menu, keyed by restaurant id. A present entry means a load for that
     * restaurant is already running, so new listeners join it and no second load starts.
     */
    private Map<String, List<GetMenuListener>> menuCallbacks;

    /**
     * Receives the outcome of a getLanguagePack request: either the parsed DisplayContext or the
     * response error.
     */
    public interface LanguagePackCallback {
        void onSuccess(DisplayContext context);

        void onError(ApiException error);
    }

    /**
     * Starts with an empty SectionList, which getCache returns. The caches and the callback map
     * stay null until they are first used.
     */
    public MenuRepositoryImpl(CheckoutScreen host) {
        super(host);

        sectionList = new SectionList();
    }

    @Override
    public void onStart() {
        // Unsubscribing first means a repeated onStart cannot register this listener twice under
        // the same tag.
        getHost().getConfig().unsubscribe(EventType.MENU_STOCKS_CHANGED, TAG);
        getHost().getConfig().subscribe(EventType.MENU_STOCKS_CHANGED, TAG, this);

        // A schedule exists only after saveSetting, so a start before that attaches nothing.
        if (stockSchedule != null) {
            getHost().addListener(stockSchedule);
        }
    }

    @Override
    public void onStop() {
        // Mirrors onStart. It drops the stock subscription and detaches the schedule but keeps it,
        // so the next onStart can attach the same schedule again.
        getHost().getConfig().unsubscribe(EventType.MENU_STOCKS_CHANGED, TAG);

        if (stockSchedule != null) {
            getHost().removeListener(stockSchedule);
        }
    }

    @Override
    public void onSignalTriggered(EventType type, Object... arguments) {
        switch (type) {
            case MENU_STOCKS_CHANGED:
                // A stock change only enables the lookup on the host's current menu. When the host
                // has no menu, the signal has no effect.
                if (getHost().getMenu() != null) {
                    getHost().getMenu().getStockLookup().setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the full menu content from the server and marks the returned menu as prefetched
     * before passing it on. Errors are forwarded unchanged.
     */
    public void fetchMenu(Restaurant restaurant, final GetMenuListener listener) {
        fetchMenuContent(restaurant, new GetMenuListener() {
            @Override
            public void onGetMenuSuccess(Menu menu) {
                menu.setPrefetched(true);
                listener.onGetMenuSuccess(menu);
            }

            @Override
            public void onGetMenuError(PaymentResult error) {
                listener.onGetMenuError(error);
            }
        });
    }

    @Override
    public SectionList getCache() {
        return sectionList;
    }

    @Override
    public void addGetMenuListener(GetMenuListener listener) {
        // The waiting list is looked up by the primary order's restaurant id, so a load already
        // running for that restaurant takes this listener in.
        Restaurant restaurant = getHost().getPrimaryOrder();
        List<GetMenuListener> callbacks = menuCallbacks != null
                ? menuCallbacks.get(restaurant.getRestaurantId()) : null;
        if (callbacks != null) {
            callbacks.add(listener);
        } else {
            // With no load running, a menu already loaded for the same restaurant answers the
            // listener at once, on the calling thread.
            Menu menu = getHost().getMenu();
            if (menu != null && menu.isLoaded() && menu.getRestaurant() != null
                    && menu.getRestaurant().getRestaurantId().equals(restaurant.getRestaurantId())) {
                listener.onGetMenuSuccess(menu);
            } else {
                // Otherwise this listener opens a new list and a load starts. Any listener added
                // before that load finishes joins this list.
                List<GetMenuListener> listeners = new ArrayList<>();
                listeners.add(listener);
                if (menuCallbacks == null) {
                    menuCallbacks = new HashMap<>();
                }
                menuCallbacks.put(restaurant.getRestaurantId(), listeners);

                // refreshMenu finishes through dispatchMenuCallbacks, which notifies this list and
                // removes its entry.
                refreshMenu(restaurant);
            }
        }
    }

    /**
     * Completes at once with the host menu when it is already loaded for the primary restaurant;
     * otherwise it builds and loads a new menu. This path does not use menuCallbacks, so
     * concurrent calls each start their own load.
     */
    @Override
    public bolts.Task<Menu> getMenu(final bolts.CancellationToken token) {
        final bolts.TaskCompletionSource<Menu> completion = new bolts.TaskCompletionSource<>();

        final Restaurant restaurant = getHost().getPrimaryOrder();
        Menu menu = getHost().getMenu();

        if (menu != null && menu.isLoaded() && menu.getRestaurant() != null
                && menu.getRestaurant().getRestaurantId().equals(restaurant.getRestaurantId())) {
            completion.setResult(menu);
        } else {
            menu = buildMenu(restaurant);
            new MenuLoader(restaurant).load(menu, new MenuListener() {
                @Override
                public void onSectionsLoaded(Menu menu) {

                }

                @Override
                public void onOptionsLoaded(Menu menu) {

                }

                @Override
                public void onMenuLoaded(Menu menu) {
                    // The token is checked only when loading succeeds. A cancelled load leaves the
                    // menu marked unloaded and unstored, and the Task ends as cancelled. Errors
                    // are passed on whatever the token says.
                    if (!token.isCancellationRequested()) {
                        menu.setLoaded(true);
                        // The menu is stored on the primary order only if that order still belongs
                        // to the same restaurant, since the primary order may have changed while
                        // the load ran.
                        if (getHost().getPrimaryOrder() != null && getHost().getPrimaryOrder().getRestaurantId().equals(restaurant.getRestaurantId())) {
                            getHost().getPrimaryOrder().setCurrentMenu(menu);
                        }
                        completion.setResult(menu);
                    } else {
                        completion.setCancelled();
                    }
                }

                @Override
                public void onMenuLoadError(PaymentResult error) {
                    // The PaymentResult's token becomes the exception message of the failed Task.
                    completion.setError(new Exception(error.getToken()));
                }
            });
        }

        return completion.getTask();
    }

    /**
     * Sends getLanguagePack with four parameters: restId, then locId under the key type, appId
     * under packId, and the language under lang. ItemOptionsParser reads the response, and its
     * data is cast to DisplayContext for the callback.
     */
    public void fetchLanguagePack(String restId, String locId, String appId, String language, final LanguagePackCallback callback) {
        final RequestExecutor executor = getHost().getExecutor();
        ServerRequest request = new ServerRequest("Menu", "getLanguagePack");
        request.addParam("restId", restId);
        request.addParam("type", locId);
        request.addParam("packId", appId);
        request.addParam("lang", language);
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                callback.onSuccess((DisplayContext) response.getData());
            }

            @Override
            public void onError(Response response) {
                callback.onError(response.getError());
            }

        }, new ItemOptionsParser());
    }

    @Override
    public bolts.Task<DisplayContext> getPublishedItems(String restId, String locId, String appId, String language, final bolts.CancellationToken token) {
        final bolts.Task.TaskCompletionSource completion = bolts.Task.create();

        fetchLanguagePack(restId, locId, appId, language, new LanguagePackCallback() {

            @Override
            public void onSuccess(DisplayContext context) {
                if (token.isCancellationRequested()) {
                    completion.setCancelled();
                } else {
                    completion.setResult(context);
                }
            }

            @Override
            public void onError(ApiException error) {
                if (token.isCancellationRequested()) {
                    completion.setCancelled();
                } else {
                    completion.setError(error);
                }
            }
        });

        return completion.getTask();
    }

    @Override
    public void saveSetting(String restId, String locationId) {
        refresh();

        TaskSchedule schedule = createStockSchedule(restId, locationId);
        getHost().addListener(schedule);
    }

    // Runs the task right away on the calling thread.
    private void runOnMain(Runnable runnable) {
        runnable.run();
    }

    /**
     * Builds a placeholder menu, loads it, and hands the outcome to dispatchMenuCallbacks for the
     * listeners waiting on this restaurant. Whichever branch builds the listener, it stores a
     * loaded menu on the matching primary order and dispatches. MenuLoader.load chooses its
     * loading path again from the same claimed code.
     */
    private void refreshMenu(final Restaurant restaurant) {
        Menu menu = buildMenu(restaurant);

        MenuListener listener;
        if (!TableCodeHandler.isDotPrefixedCode(restaurant.getCodeClaimed())) {
            listener = new MenuListener() {
                // Set by the first dispatch so that any later report from the loader cannot notify
                // the listeners again. The flag is passed into dispatchMenuCallbacks and replaced
                // by its return value.
                private boolean completed = false;

                @Override
                public void onMenuLoaded(final Menu menu) {
                    // Marking the menu loaded lets addGetMenuListener and getMenu answer from it
                    // later without reloading.
                    menu.setLoaded(true);
                    if (getHost().getPrimaryOrder() != null && getHost().getPrimaryOrder().getRestaurantId().equals(restaurant.getRestaurantId())) {
                        getHost().getPrimaryOrder().setCurrentMenu(menu);
                    }

                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            completed = dispatchMenuCallbacks(restaurant.getRestaurantId(), menu, completed, false);
                        }
                    });
                }

                @Override
                public void onSectionsLoaded(Menu menu) {

                }

                @Override
                public void onOptionsLoaded(Menu menu) {

                }

                @Override
                public void onMenuLoadError(final PaymentResult error) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            completed = dispatchMenuCallbacks(restaurant.getRestaurantId(), error, completed, true);
                        }
                    });
                }
            };
        } else {
            listener = new MenuListener() {
                private boolean completed = false;

                @Override
                public void onMenuLoaded(final Menu menu) {
                    menu.setLoaded(true);
                    if (getHost().getPrimaryOrder() != null && getHost().getPrimaryOrder().getRestaurantId().equals(restaurant.getRestaurantId())) {
                        getHost().getPrimaryOrder().setCurrentMenu(menu);
                    }

                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            completed = dispatchMenuCallbacks(restaurant.getRestaurantId(), menu, completed, false);
                        }
                    });
                }

                @Override
                public void onSectionsLoaded(Menu menu) {

                }

                @Override
                public void onOptionsLoaded(Menu menu) {

                }

                @Override
                public void onMenuLoadError(final PaymentResult error) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            completed = dispatchMenuCallbacks(restaurant.getRestaurantId(), error, completed, true);
                        }
                    });
                }
            };
        }

        MenuLoader loader = new MenuLoader(restaurant);
        loader.load(menu, listener);
    }

    // Notifies and clears the listeners waiting for the restaurant's menu; returns true once handled.
    private boolean dispatchMenuCallbacks(String restaurantId, Object result, boolean completed, boolean failed) {
        // Once completed is true, later calls do nothing and return true.
        if (!completed) {
            List<GetMenuListener> listeners = menuCallbacks != null
                    ? menuCallbacks.get(restaurantId) : null;
            if (listeners != null) {
                // Listeners are notified only while the restaurant is still the primary order's;
                // the entry is removed either way. For example, a load for restaurant A that
                // finishes after the primary order switched to B clears A's list without calling
                // any of its listeners.
                if (getHost().getPrimaryOrder() != null && restaurantId.equals(getHost().getPrimaryOrder().getRestaurantId())) {
                    CoreUtils.logDebug(TAG, "Calling all getMenuCallbacks ... " + listeners.size());
                    for (GetMenuListener listener : listeners) {
                        // Null entries in the list are skipped.
                        if (listener != null) {
                            // failed decides the cast: when true, result must be a PaymentResult;
                            // when false, it must be a Menu.
                            if (failed) {
                                listener.onGetMenuError((PaymentResult) result);
                            } else {
                                listener.onGetMenuSuccess((Menu) result);
                            }
                        }
                    }
                }
                listeners.clear();
                if (menuCallbacks != null) {
                    menuCallbacks.remove(restaurantId);
                }
            }

            completed = true;
        }
        return completed;
    }

    /**
     * Creates an unloaded menu from the restaurant's current menu data: a MenuTarget for its
     * options, plus one placeholder section per data section, each with a new SectionTarget that
     * copies the source's transaction id and sequence. The restaurant's current menu and its menu
     * data must be non-null.
     */
    private Menu buildMenu(Restaurant restaurant) {
        MenuData menuData = restaurant.getCurrentMenu().getMenuData();
        Menu menu = new Menu();

        MenuTarget menuTarget = new MenuTarget();
        if (menuData.getOptions() != null) {
            menuTarget.setOptions(menuData.getOptions());
        } else {
            // When the menu data has no options, they are loaded under the menu data's options topic.
            menuTarget.setTransactionId(menuData.getOptionsTopic());
        }
        // -1 means no option is selected. MenuLoader sets it to 0 when options come back missing
        // or still unselected.
        menuTarget.setSelectedIndex(-1);
        menu.setTarget(menuTarget);

        for (MenuSection section : menuData.getSections()) {
            MenuSection preloadSection = new MenuSection();
            preloadSection.setKey(section.getKey());
            preloadSection.setTitle(section.getName());
            preloadSection.setIconUrl(section.getIconUrl());
            preloadSection.setImageUrl(section.getImageUrl());
            preloadSection.setDisplayMode(section.getDisplayMode());
            preloadSection.setHidden(section.isHidden());

            SectionTarget sectionTarget = new SectionTarget();
            sectionTarget.setTransactionId(section.getSource().getTransactionId());
            sectionTarget.setSequence(section.getSource().getSequence());
            preloadSection.setSource(sectionTarget);
            // The link runs both ways, so a section can be reached from its target, as
            // SectionsLoader does through getSection.
            sectionTarget.setSection(preloadSection);

            menu.addSection(preloadSection);
        }

        menu.setRestaurant(restaurant);
        menu.setMenuData(menuData);

        return menu;
    }

    @Override
    public void addRecoveryListener(final RecoveryListener listener) {
        final Restaurant restaurant = getHost().getPrimaryOrder();
        recoverItems(getHost().getPaymentMethod().getAllSeats(), restaurant, listener);
    }

    @Override
    public void recoverItems(final List<UserAccount> accounts, final Restaurant restaurant, final RecoveryListener listener) {
        List<String> ids = new ArrayList<String>();
        setCaches(null, null);
        if (accounts == null) {
            return;
        }
        for (UserAccount account : accounts) {
            for (OrderLine line : account.getCartItems().values()) {
                // The lines of each diner are recovered. Their ids are joined into one request.
                if (line.getTier() != null) {
                    ids.add(line.getLineItem().getKey());
                }
            }
        }

        final Map<String, MenuItem2> items = new HashMap<String, MenuItem2>();
        final Map<String, ModifierGroup> options = new HashMap<String, ModifierGroup>();

        // Only the latest request is kept in the field; setCancel is called on the earlier one
        // before it is replaced.
        if (publishedItemsRequest != null) {
            publishedItemsRequest.setCancel();
        }
        // CallbackProxy wraps the anonymous listener so that it can be held as a
        // CancelablePublishedItemsListener.
        publishedItemsRequest = CallbackProxy.create(new PublishedItemsListener() {
            @Override
            public void onRetrievePublishedItemsSuccess(Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> news) {
                Map<String, MenuItem2> newItems = news.first;
                Map<String, ModifierGroup> newOptions = news.second;

                if (newItems != null) {
                    for (MenuItem2 item : newItems.values()) {
                        // Every returned item gets the restaurant's current branding key as its
                        // SKU, provided branding is set.
                        if (restaurant.getCurrentBranding() != null) {
                            item.setSku(restaurant.getCurrentBranding().getKey());
                        }
                    }
                    items.putAll(newItems);
                }
                if (newOptions != null) {
                    for (String key : newOptions.keySet()) {
                        ModifierGroup group = newOptions.get(key);
                        options.put(key, group);
                        // A group with its own key is also stored under an alias. For example,
                        // with restaurant id R1 and group key G7 whose key suffix contains ::, the
                        // alias is R1::G7. A group key that already contains :: is used as it is.
                        // An alias never replaces an entry that already exists.
                        if (group.getKey() != null) {
                            key = group.getKey();
                            if (!key.contains("::") && group.getKeySuffix().contains("::")) {
                                key = String.format("%s::%s", restaurant.getRestaurantId(), key);
                            }
                            if (!options.containsKey(key)) {
                                options.put(key, group);
                            }
                        }
                    }
                }

                // setCaches stores these same maps, so the caches are the maps built in this
                // callback.
                setCaches(items, options);
                if (listener != null) {
                    listener.onRecoveredSuccess();
                }
            }

            @Override
            public void onRetrievePublishedItemsError() {
                // Even on error the caches get the still-empty maps, so they end up empty rather
                // than null.
                setCaches(items, options);
                if (listener != null) {
                    listener.onRecoveredError();
                }
            }
        }, CancelablePublishedItemsListener.class);
        fetchPublishedItems(publishedItemsRequest, restaurant, ids.toArray(new String[ids.size()]));
    }

    @Override
    public void recoverItemsWithRetry(final List<UserAccount> accounts, final Restaurant restaurant, final RecoveryListener listener) {
        List<String> ids = new ArrayList<String>();

        if (accounts == null) {
            return;
        }
        for (UserAccount account : accounts) {
            for (OrderLine line : account.getCartItems().values()) {
                if (line.getTier() != null) {
                    ids.add(line.getLineItem().getKey());
                }
            }
        }
        final Map<String, MenuItem2> items = new HashMap<String, MenuItem2>();
        final Map<String, ModifierGroup> options = new HashMap<String, ModifierGroup>();

        if (publishedItemsRequest != null) {
            publishedItemsRequest.setCancel();
        }
        publishedItemsRequest = CallbackProxy.create(new PublishedItemsListener() {
            @Override
            public void onRetrievePublishedItemsSuccess(Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> news) {
                Map<String, MenuItem2> newItems = news.first;
                Map<String, ModifierGroup> newOptions = news.second;

                if (newItems != null) {
                    for (MenuItem2 item : newItems.values()) {
                        if (restaurant.getCurrentBranding() != null) {
                            item.setSku(restaurant.getCurrentBranding().getKey());
                        }
                    }
                    items.putAll(newItems);
                }
                if (newOptions != null) {
                    for (String key : newOptions.keySet()) {
                        ModifierGroup group = newOptions.get(key);
                        options.put(key, group);
                        if (group.getKey() != null) {
                            key = group.getKey();
                            if (!key.contains("::") && group.getKeySuffix().contains("::")) {
                                key = String.format("%s::%s", restaurant.getRestaurantId(), key);
                            }
                            if (!options.containsKey(key)) {
                                options.put(key, group);
                            }
                        }
                    }
                }

                // Merging keeps items from earlier recoveries; a key returned again replaces its
                // old entry.
                mergeCaches(items, options);
                listener.onRecoveredSuccess();
            }

            @Override
            public void onRetrievePublishedItemsError() {
                mergeCaches(items, options);
                listener.onRecoveredError();
            }
        }, CancelablePublishedItemsListener.class);
        fetchPublishedItems(publishedItemsRequest, restaurant, ids.toArray(new String[ids.size()]));
    }

    private void setCaches(Map<String, MenuItem2> items, Map<String, ModifierGroup> options) {
        itemCache = items;
        optionCache = options;
    }

    private void mergeCaches(Map<String, MenuItem2> items, Map<String, ModifierGroup> options) {
        // When both caches are null, the given maps become the caches. Otherwise their entries are
        // copied in, and new entries replace old ones with the same key.
        if (itemCache == null && optionCache == null) {
            setCaches(items, options);
        } else {
            itemCache.putAll(items);
            optionCache.putAll(options);
        }
    }

    @Override
    public Map<String, MenuItem2> getMenus() {
        return itemCache;
    }

    @Override
    public Map<String, ModifierGroup> getOptions() {
        return optionCache;
    }

    /**
     * Sends the ids joined with |, so ids a and b become a|b, together with the restaurant id.
     * MenuAdapter reads the response, and its data is cast to the pair of item and option maps.
     */
    protected void fetchPublishedItems(final PublishedItemsListener listener, Restaurant restaurant, String... ids) {
        RequestExecutor executor = getHost().getExecutor();
        ServerRequest request = new ServerRequest("Menu", "getPublishedItems");
        request.addParam("rId", restaurant.getRestaurantId());
        request.addParam("ids", TextUtils.join("|", ids));
        executor.execute(request,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>> replacements =
                                (Pair<Map<String, MenuItem2>, Map<String, ModifierGroup>>) response.getData();
                        listener.onRetrievePublishedItemsSuccess(replacements);
                    }

                    @Override
                    public void onError(Response response) {
                        listener.onRetrievePublishedItemsError();
                    }
                },
                new MenuAdapter());
    }

    /**
     * Requests getMenuContent for the restaurant id. SectionParser's result is cast to Menu, and
     * an error becomes a PaymentResult carrying the error detail.
     */
    protected void fetchMenuContent(final Restaurant restaurant, final GetMenuListener listener) {
        RequestExecutor executor = getHost().getExecutor();
        ServerRequest request = new ServerRequest("Menu", "getMenuContent");
        request.addParam("restId", restaurant.getRestaurantId());
        executor.execute(request,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        Menu menu = (Menu) response.getData();
                        listener.onGetMenuSuccess(menu);
                    }

                    @Override
                    public void onError(Response response) {
                        listener.onGetMenuError(new PaymentResult(response.getError().getDetail()));
                    }

                },
                new SectionParser());
    }

    @Override
    public MenuItem2 getMenuForSection(String itemId) {
        Restaurant restaurant = getHost().getPrimaryOrder();
        Menu menu = restaurant != null ? getHost().getPrimaryOrder().getCurrentMenu() : null;
        MenuItem2 item = null;
        if (itemId != null && menu != null && menu.getSections() != null) {
            for (MenuSection section : menu.getSections()) {
                item = section.findItemById(itemId);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    @Override
    public bolts.Task<List<VenueInfo>> getSectionItems(String filter, Address3 address, final bolts.CancellationToken token) {
        final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
        RequestManager manager = getHost().getExecutor();
        ServerRequest request = new ServerRequest("Search", "menuItemsNearBy");
        request.addParam("search", filter);
        request.addParam("lat", String.valueOf(address.getLatitude()));
        request.addParam("lng", String.valueOf(address.getLongitude()));
        manager.enqueue(request,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (!token.isCancellationRequested()) {
                            List<VenueInfo> infos = (List<VenueInfo>) response.getData();
                            completion.setResult(infos);
                        } else {
                            completion.setCancelled();
                        }
                    }

                    @Override
                    public void onError(Response response) {
                        completion.setError(response.getError());
                    }

                },
                new BaseResponseParser() {
                    @Override
                    protected Object readModel(com.google.gson.stream.JsonReader reader) throws java.io.IOException {
                        List<VenueInfo> infos = new ArrayList<VenueInfo>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            VenueInfo info = new VenueInfo();
                            reader.beginObject();

                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // A null value is skipped before the name is matched, so that
                                // property of the VenueInfo keeps its default.
                                if (reader.peek().equals(com.google.gson.stream.JsonToken.NULL)) {
                                    reader.skipValue();
                                    continue;
                                }
                                if (name.equals("ItemId")) {
                                    info.setName(reader.nextString());
                                } else if (name.equals("Name")) {
                                    info.setPhone(reader.nextString());
                                } else if (name.equals("Description")) {
                                    info.setEmail(reader.nextString());
                                } else if (name.equals("Image")) {
                                    info.setStreet(reader.nextString());
                                } else if (name.equals("RestId")) {
                                    info.setZipCode(reader.nextString());
                                } else if (name.equals("LocId")) {
                                    info.setCity(reader.nextString());
                                } else if (name.equals("RestLogo")) {
                                    info.setCountry(reader.nextString());
                                } else if (name.equals("RestLogoSquare")) {
                                    info.setWebsite(reader.nextString());
                                } else if (name.equals("Price")) {
                                    info.setPrice(reader.nextDouble());
                                } else if (name.equals("Lat")) {
                                    info.setLatitude(reader.nextDouble());
                                } else if (name.equals("Lng")) {
                                    info.setLongitude(reader.nextDouble());
                                } else {

                                    reader.skipValue();
                                }
                            }

                            reader.endObject();

                            infos.add(info);
                        }
                        reader.endArray();
                        return infos;
                    }
                },
                getHost().getAccountCallback());

        return completion.getTask();
    }

    @Override
    public bolts.Task<StockLookup> getOptionsForItem(String restId, String locId, Order2 order, Address3 address, final bolts.CancellationToken token) {
        final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
        RequestManager manager = getHost().getExecutor();
        ServerRequest request = new ServerRequest("Menu", "getMenuStocks");
        request.addParam("rId", restId);
        if (!TextUtils.isEmpty(locId)) {
            request.addParam("lId", locId);
        }
        if (order != null && !TextUtils.isEmpty(order.getId())) {
            request.addParam("tablePointer", order.getId());
        }
        if (address != null) {
            // Coordinates are sent when at least one of them is non-zero, so an address at exactly
            // 0,0 is sent without lat and lng.
            if (address.getLatitude() != 0 || address.getLongitude() != 0) {
                request.addParam("lat", String.valueOf(address.getLatitude()));
                request.addParam("lng", String.valueOf(address.getLongitude()));
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                request.addParam("city", address.getCity());
            }
            if (!TextUtils.isEmpty(address.getStreet())) {
                request.addParam("street", address.getStreet());
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                request.addParam("streetNo", address.getCity());
            }
        }
        manager.execute(request, new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Cancellation is honoured only on success; an error is reported even
                        // after cancellation.
                        if (!token.isCancellationRequested()) {
                            StockLookup stockLookup = (StockLookup) response.getData();
                            completion.setResult(stockLookup);
                        } else {
                            completion.setCancelled();
                        }
                    }

                    @Override
                    public void onError(Response response) {
                        completion.setError(response.getError());
                    }

                },
                new StockParser());
        return completion.getTask();
    }

    @Override
    public void refresh() {
        if (stockSchedule != null) {
            getHost().removeListener(stockSchedule);
            stockSchedule = null;
            bareTarget = null;
        }
    }

    @Override
    public bolts.Task<MenuSection> getSections(Menu menu) {
        bolts.TaskCompletionSource<MenuSection> completion = new bolts.TaskCompletionSource<>();

        MenuSection section = new MenuSection("rcmmndd");
        section.setTitle("Recommended");
        section.setDisplayMode(MenuSection.DisplayMode.RECOMMENDED);

        for (MenuSection sec : menu.getSections()) {
            List<MenuItem2> list = sec.getItems();
            if (list != null && list.size() > 0 && list.get(0) instanceof MenuItem2) {
                MenuItem2 item = list.get(0);
                section.addItem(item);
            }
        }

        completion.setResult(section);

        return completion.getTask();
    }

    /**
     * Returns the existing schedule unchanged, ignoring the new ids, if one exists. Otherwise it
     * builds one whose task hands the stock target to the host with a writer that only logs.
     */
    private TaskSchedule createStockSchedule(final String restId, final String locId) {
        if (stockSchedule == null) {
            OperationWriter writer = new OperationWriter() {
                @Override
                public void onComplete(Collection<Operation> target, List<Record> updates) {
                    // Both writer callbacks log only the first target's transaction id.
                    CoreUtils.logDebug(TAG, "Auto update on logged in menu stocks topic: " + target.iterator().next().getTransactionId());
                }

                @Override
                public void onFailure(Collection<Operation> target) {
                    CoreUtils.logDebug(TAG, "Could not perform update on menu stocks topic: " + target.iterator().next().getTransactionId());
                }
            };
            // The lookup is captured once, from the host's menu at the time the schedule is
            // created; a menu set on the host later is not seen by this schedule.
            final StockLookup lookup = getHost().getMenu() != null ? getHost().getMenu().getStockLookup() : null;
            stockSchedule = new TaskSchedule(new Executable() {
                @Override
                public void execute() {
                    // The target is built on the first run. Its id joins restaurant and location
                    // with -enduser, so r1 and l2 give r1-l2-enduser. Its sequence is the lookup
                    // threshold, or -2 when there is no lookup.
                    if (bareTarget == null) {
                        bareTarget = new BareTarget();
                        bareTarget.setTransactionId(restId + "-" + locId + "-enduser");
                        bareTarget.setSequence(lookup != null
                                ? lookup.getThreshold()
                                : -2);
                    }
                    getHost().addItem(bareTarget, writer);
                }
            }, true);
        }
        return stockSchedule;
    }

    /**
     * Loads a placeholder menu along one of two paths chosen from the restaurant's claimed code
     * and reports progress through MenuListener.
     */
    private class MenuLoader {
        private Restaurant restaurant;

        public MenuLoader(Restaurant restaurant) {
            this.restaurant = restaurant;
        }

        public void load(final Menu menu, final MenuListener listener) {
            // A code that is not dot-prefixed loads each section through SectionsLoader and then
            // resolves the menu options through the host's delivery. A dot-prefixed code fetches
            // the whole menu with fetchMenu and reports that fetched menu, marked as prefetched.
            if (!TableCodeHandler.isDotPrefixedCode(restaurant.getCodeClaimed())) {
                SectionsLoader sectionsLoader = new SectionsLoader(restaurant, menu);
                sectionsLoader.loadSections(new SectionsListener() {
                    @Override
                    public void onSectionsLoaded(List<MenuSection> sections) {
                        menu.setSections(sections);

                        listener.onSectionsLoaded(menu);

                        // Without a target, options are not resolved, and the menu completes right
                        // after its sections.
                        if (menu.getTarget() != null) {
                            getHost().getDelivery().updateMenuOptions(menu.getTarget(), new ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    MenuTarget target = (MenuTarget) result;
                                    // When there are no options or no selection, the selection
                                    // defaults to the first entry.
                                    if (target.getOptions() == null || target.getSelectedIndex() == -1) {
                                        target.setSelectedIndex(0);
                                    }
                                    menu.setTarget(target);

                                    // Modifier groups are copied onto the menu only when the
                                    // target reports ready; onOptionsLoaded and onMenuLoaded are
                                    // called either way.
                                    if (target.isReady()) {
                                        menu.setModifierGroups(target.getOptions());
                                    }
                                    listener.onOptionsLoaded(menu);

                                    listener.onMenuLoaded(menu);
                                }

                                @Override
                                public void onError(PaymentResult error) {
                                    // An options failure fails the whole load, even though the
                                    // sections have already been set on the menu.
                                    listener.onMenuLoadError(error);
                                }
                            });
                        } else {
                            listener.onMenuLoaded(menu);
                        }
                    }

                    @Override
                    public void onSectionsError(PaymentResult error) {
                        listener.onMenuLoadError(error);
                    }
                });
            } else {
                fetchMenu(restaurant, new GetMenuListener() {
                    @Override
                    public void onGetMenuSuccess(Menu menu) {
                        listener.onMenuLoaded(menu);
                    }

                    @Override
                    public void onGetMenuError(PaymentResult error) {
                        listener.onMenuLoadError(error);
                    }
                });
            }
        }
    }

    /**
     * Requests every section source of a menu from the host as one batch, and reports the loaded
     * sections once the number of returned targets equals the number requested.
     */
    public class SectionsLoader {
        private Restaurant restaurant;
        private Menu menu;
        private List<MenuSection> sections;
        private List<SectionTarget> targets;
        private List<Operation> records;

        public SectionsLoader(Restaurant restaurant, Menu menu) {
            this.restaurant = restaurant;
            this.menu = menu;
        }

        public void loadSections(final SectionsListener listener) {
            // Each call resets these fields, and onComplete fills them, so one loader should run
            // one load at a time.
            records = collectRecords();
            targets = new ArrayList<>(records.size());
            sections = new ArrayList<>(records.size());

            getHost().addItems(records, new OperationWriter() {
                @Override
                public void onComplete(Collection<Operation> target, List<Record> updates) {
                    if (target != null) {
                        for (Operation op : target) {
                            // Returned operations are cast to SectionTarget, so the host must
                            // report the same kind of operation it was given.
                            SectionTarget sectionTarget = (SectionTarget) op;
                            targets.add(sectionTarget);
                        }
                    }

                    // Sections are merged only after every requested section has arrived.
                    if (targets.size() == records.size()) {
                        for (SectionTarget sectionTarget : targets) {
                            MenuSection loadedSection = sectionTarget.getSection();
                            sections.add(loadedSection);
                            // Matched by transaction id, the restaurant's current menu data
                            // supplies the loaded section's icon, image, hidden flag and option
                            // groups. Sections with no match keep what was loaded.
                            SectionTarget current = restaurant.getCurrentMenu().getMenuData().findSection(sectionTarget.getTransactionId());

                            if (current != null) {
                                MenuSection currentSection = current.getSection();
                                loadedSection.setIconUrl(currentSection.getIconUrl());
                                loadedSection.setImageUrl(currentSection.getImageUrl());
                                loadedSection.setHidden(currentSection.isHidden());
                                loadedSection.setOptionGroups(currentSection.getOptionGroups());
                            }
                        }
                        listener.onSectionsLoaded(sections);
                    }
                }

                @Override
                public void onFailure(Collection<Operation> target) {
                    // Any failure fails the whole load with a fixed message.
                    listener.onSectionsError(new PaymentResult("Can't get selections!"));
                }
            });
        }

        private List<Operation> collectRecords() {
            List<Operation> records = new ArrayList<>();
            // One operation per placeholder section, in the order of menu.getSections().
            for (MenuSection section : menu.getSections()) {
                records.add(section.getSource());
            }
            return records;
        }
    }
}
