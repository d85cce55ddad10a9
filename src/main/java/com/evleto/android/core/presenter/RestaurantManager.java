/*
 * Serves restaurant data to the host screen. It resolves claim codes against a local PlaceDatabase
 * and sends claim, merge-code, reservation, info, account and points requests through the host's
 * RequestManager. Nearby and favourite searches are returned as bolts Tasks. getRestaurant
 * resolves the code locally first; ClaimCodeCallbackHandler then merges the server reply with that
 * stored restaurant and leaves a pendingRunnable that records it, which setCurrentRestaurant posts
 * when the claim was handled from local data. The last nearby search (results, location, delivery
 * flag) is cached in fields that searchRestaurantsWithOption reuses, collectRestaurants consults
 * and onStop clears, while the cuisine and review-tag caches are reloaded when the app language
 * changes.
 */
package com.evleto.android.core.presenter;

import android.location.Location;
import android.text.TextUtils;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.data.RequestRecord;
import com.evleto.android.core.command.MenuTarget;
import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.command.UpdateDiner;
import com.evleto.android.core.model.Basket;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.MenuData;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.PlaceDatabase;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.utils.CodeCrypto;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.GeocodeCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Handles restaurants and related data: claim codes, nearby searches, accounts, reservations and the stored restaurants
 */
public class RestaurantManager extends AbstractSignalSource implements RestaurantService {
    /**
     * Log tag used by every CoreUtils.logDebug call in this class.
     */
    private static final String TAG = "ae";
    /**
     * Store for places, menu sections, code info, location addresses, cuisine types and review
     * tags; opened in the constructor and released in onStop.
     */
    private PlaceDatabase restaurantStore;
    /**
     * Cached cuisine catalog. getRestaurantLanguage checks it by language; setRestaurantLanguage
     * checks it by language and version.
     */
    private CuisineCatalog restaurantLanguage;
    /**
     * Cached review tags. Its getName is compared with the app language string to decide when to
     * reload.
     */
    private com.evleto.android.core.data.MenuSection menuLocale;

    /**
     * Branches from the last successful searchRestaurantsWithOption call; null before the first
     * search and after onStop.
     */
    private List<Branch> nearbyRestaurants;
    /**
     * Location that produced nearbyRestaurants, compared with a new request by isSameLocation.
     */
    private Address2 lastLocation;
    /**
     * Delivery flag of the cached search. Being a Boolean, null means no search has been cached,
     * and that blocks reuse.
     */
    private Boolean lastSearchDeliverable;
    /**
     * Job built by finishClaim that records the claimed restaurant. A non-local claim posts it at
     * once; a local claim leaves it for setCurrentRestaurant. The job sets this field back to null
     * when it runs.
     */
    private Runnable pendingRunnable;

    public RestaurantManager(CheckoutScreen host) {
        super(host);
        // The store is built over the shared cache database from ApplicationStorage.
        this.restaurantStore = new PlaceDatabase(ApplicationStorage.getInstance().getCacheDb());
    }

    @Override
    public void onStart() {
    }

    /**
     * Releases the store and drops the search cache, so the next searchRestaurantsWithOption
     * always goes to the server.
     */
    @Override
    public void onStop() {
        if (restaurantStore != null)
            restaurantStore.release();
        nearbyRestaurants = null;
        lastLocation = null;
        lastSearchDeliverable = null;
    }

    /**
     * The code is resolved locally first. The stored restaurant's getLastUpdated is sent as ppv,
     * or "-1" when nothing resolved, and a null tableCode is sent as an empty string.
     * ClaimCodeCallbackHandler receives both outcomes and falls back to the stored restaurant on a
     * request error.
     */
    @Override
    public void getRestaurant(String code, String tableCode, boolean local, final RestaurantService.RestaurantListener callback) {
        Restaurant restaurant = resolveRestaurant(code);
        ClaimCodeCallbackHandler claimHandler = new ClaimCodeCallbackHandler(code, callback, local, restaurant);

        RequestManager rapi = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Topic", "claimCode");
        request.addParam("codeId", code);
        request.addParam("ppv", restaurant != null ? String.valueOf(restaurant.getLastUpdated()) : "-1");
        request.addParam("tableCodeId", tableCode == null ? "" : tableCode);

        rapi.executeWithCallback(request, claimHandler, new com.evleto.android.core.adapters.RestResponseAdapter(), getHost().getRetryPolicy());
    }

    /**
     * Requests a merge code for the given code. invTs carries the order's closed time in
     * milliseconds, or "0" when it has none, and the parameter is left out when order is null. On
     * success the parsed RequestRecord gets the input code as tablePointer before it reaches the
     * callback; on error no details are passed.
     */
    @Override
    public void requestMergeCode(String code, Order2 order, final MergeCodeListener callback) {
        RequestManager rapi = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "getMergeCode");
        request.addParam("code", code);
        if (order != null) {
            request.addParam("invTs", order.getClosedAt() != null ? String.valueOf(order.getClosedAt().getTime()) : "0");
        }
        rapi.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                RequestRecord requestRecord = (RequestRecord) response.getData();
                requestRecord.tablePointer = code;
                callback.onGetMergeCodeSuccess(requestRecord);
            }

            @Override
            public void onError(Response response) {
                callback.onGetMergeCodeError();
            }
        }, new com.evleto.android.core.adapters.CodeDataParser());
    }

    /**
     * Deletes each address the session service returns for the current restaurant id, then saves
     * the cart user. A null list skips the deletes, but the save still runs.
     */
    @Override
    public void clearSavedAddresses() {
        List<Address3> addresses = getHost().getSessionService().findOrdersByRestaurant(CoreManager.getInstance().getRestaurantId());
        if (addresses != null) {
            for (Address3 address : addresses) {
                getHost().getSessionService().deleteAddress(address);
            }
        }
        getHost().getSessionService().saveUser(getHost().getCart());
    }

    /**
     * Only codes that CodeUtils.isHipdinCode rejects are decrypted to a restaurant id, which is
     * lower-cased before the store lookup. Returns null for a Hipdin code, an empty decrypted id,
     * an unknown place or a failed attachCodeInfo. Otherwise the stored menu sections are loaded
     * onto the restaurant's current menu.
     */
    private Restaurant resolveRestaurant(String code) {
        Restaurant restaurant = null;

        if (!com.evleto.android.core.utils.CodeUtils.isHipdinCode(code)) {
            String restId = CodeCrypto.decrypt(code);
            CoreUtils.logDebug(TAG, "Decrypted restId: " + restId);
            if (!TextUtils.isEmpty(restId)) {
                restId = restId.toLowerCase();

                restaurant = restaurantStore.findPlace(restId);
                CoreUtils.logDebug(TAG, "Restaurant for restId: " + restId + "; " + restaurant);
                if (restaurant != null) {
                    // A stored place counts only when the code info can be attached to it;
                    // otherwise the result is null and the claim relies on the server reply alone.
                    if (!restaurantStore.attachCodeInfo(code, restaurant)) {
                        restaurant = null;
                    } else {
                        CoreUtils.logDebug(TAG, "Loading sections ...");
                        List<MenuSection> menuSections = restaurantStore.findMenuSections(restaurant);
                        CoreUtils.logDebug(TAG, "Sections loaded ...");
                        MenuData menuData = restaurant.getCurrentMenu().getMenuData();
                        // A LinkedHashMap keeps the sections in store order, keyed by each
                        // section's transaction id.
                        Map<String, SectionTarget> sectionTargetMap = new LinkedHashMap<>();
                        for(MenuSection ms: menuSections) {
                            // For a duplicate transaction id the later section replaces the value
                            // but keeps the first position in the map.
                            sectionTargetMap.put(ms.getSection().getTransactionId(), ms.getSection());
                        }
                        menuData.setSections(sectionTargetMap);
                    }
                }
            }
        }

        return restaurant;
    }

    @Override
    public Restaurant getRestaurantById(String id) {
        return restaurantStore.findPlace(id);
    }

    /**
     * Posts recordRecentPlace for the restaurant asynchronously. Restaurants claimed with a Hipdin
     * code are skipped.
     */
    @Override
    public void removeRestaurant(Restaurant restaurant) {
        if (!com.evleto.android.core.utils.CodeUtils.isHipdinCode(restaurant.getCodeClaimed())) {
            postRestaurantUpdate(restaurant, true);
        }
    }

    /**
     * Records the place as recent, either posted to the host's getLocation() or run on the calling
     * thread when async is false.
     */
    private void postRestaurantUpdate(Restaurant r, boolean async) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                restaurantStore.recordRecentPlace(r);
            }
        };
        if (async)
            getHost().getLocation().post(job);
        else
            job.run();
    }

    @Override
    public void setRestaurant(Restaurant restaurant) {
        // Saves the restaurant on the calling thread.
        updateRestaurant(restaurant, false);
    }

    /**
     * Same posting pattern as postRestaurantUpdate, but it saves the place with savePlace.
     */
    private void updateRestaurant(Restaurant restaurant, boolean async) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                restaurantStore.savePlace(restaurant);
            }
        };
        if (async)
            getHost().getLocation().post(job);
        else
            job.run();
    }

    /**
     * Makes the restaurant the host's order and loads loyalty points when the cart has an account.
     * It then posts any job finishClaim left behind for a claim handled from local data.
     */
    @Override
    public void setCurrentRestaurant(Restaurant restaurant) {
        getHost().setOrder(restaurant);
        applyDinerStateToRestaurant(restaurant);

        if (pendingRunnable != null)
            getHost().getLocation().post(pendingRunnable);
    }

    private void applyDinerStateToRestaurant(Restaurant restaurant) {
        applyDinerState(restaurant, getHost().getCart());
    }

    /**
     * Hands the operation to the host. On completion the first returned operation is cast to
     * MenuTarget and sent to the listener. The options count is only logged, and only when updates
     * are present. When topics is empty, neither listener method runs.
     */
    @Override
    public void updateMenuOptions(Operation topic, final ResultCallback listener) {
        getHost().addItem(topic, new OperationWriter() {
            @Override
            public void onComplete(Collection<Operation> topics, List<Record> updates) {
                if (!topics.isEmpty()) {
                    MenuTarget menuOptions = (MenuTarget) topics.iterator().next();
                    if (updates != null && !updates.isEmpty()) {
                        Map options = menuOptions.getOptions();
                        if (options != null) {
                            CoreUtils.logDebug(TAG, "New menu options have been loaded [" + options.size() + "]");
                        }
                    }
                    listener.onSuccess(menuOptions);
                }
            }

            @Override
            public void onFailure(Collection<Operation> topics) {
                listener.onError(new PaymentResult("Can't update menu options topic"));
            }
        });
    }

    /**
     * Copies the cart's code, description and avatar onto the primary seat of both the primary
     * order and the payment method's order, where each is present.
     */
    @Override
    public void setCurrentOrder(UserInfo cart) {
        if (getHost().getPrimaryOrder() != null) {
            applyTableState(cart, getHost().getPrimaryOrder().getPrimarySeat());
        }

        if (getHost().getPaymentMethod() != null) {
            applyTableState(cart, getHost().getPaymentMethod().getPrimarySeat());
        }
    }

    /**
     * A null code or description leaves the diner's first or last name unchanged, while the avatar
     * id is always copied. A null diner is ignored.
     */
    private void applyTableState(UserInfo cart, UserAccount diner) {
        if (diner != null) {
            if (cart.getCode() != null) {
                diner.setFirstName(cart.getCode());
            }
            if (cart.getDescription() != null) {
                diner.setLastName(cart.getDescription());
            }
            diner.setAvatarId(cart.getAvatarId());
        }
    }

    @Override
    public void refresh() {
        updateDinerOnTable();
    }

    /**
     * Renames the primary seat to the cart's display name when they differ, and queues an
     * UpdateDiner for the current table. It saves the primary order, relabels the seat's orders,
     * then mirrors the rename on the payment side. The return value is not the rename flag.
     */
    @Override
    public boolean updateDinerOnTable() {
        CoreUtils.logDebug(TAG, "updateDinerOnTable");

        boolean updated = false;
        if (getHost().getPrimaryOrder() != null) {
            UserInfo cart = getHost().getCart();
            UserAccount tableDiner = getHost().getPrimaryOrder().getPrimarySeat();
            // Evaluated before the rename below, so it reflects whether the display name was
            // already seated.
            boolean seatFound = getHost().getPrimaryOrder().findSeat(cart.getDisplayName()) != null;

            if (tableDiner != null) {
                UpdateDiner updateDiner = new UpdateDiner();
                // Example: seat id "A" and display name "B" give token "A", id "B" and updated
                // true. Equal ids leave the seat untouched but still queue the command.
                if (!tableDiner.getId().equals(cart.getDisplayName())) {
                    tableDiner.setToken(tableDiner.getId());
                    tableDiner.setId(cart.getDisplayName());
                    updated = true;
                }
                updateDiner.setDiner(tableDiner);
                TableRequest tableRequest = getTableRequest();
                // Without a table request the command is built but never queued.
                if (tableRequest != null) {
                    updateDiner.setPayload(tableRequest);
                    getHost().addItem(updateDiner);
                    CoreUtils.logDebug(TAG, "Updating diner on table ...");
                }
            }

            // Saves the primary order synchronously via savePlace.
            setRestaurant(getHost().getPrimaryOrder());
            // Each order of the renamed seat takes the new id as its label.
            if (updated) {
                if (tableDiner.getOrders() != null && !tableDiner.getOrders().isEmpty()) {
                    for (Order3 o : tableDiner.getOrders()) {
                        o.setLabel(tableDiner.getId());
                    }
                }
            }

            if (getHost().getPaymentMethod() != null) {
                // The payment table is persisted on every call, renamed or not.
                getHost().getPayment().persistTable(getHost().getPaymentMethod());
                if (updated) {
                    UserAccount paidBy = getHost().getPaymentMethod().getPrimarySeat();
                    if (paidBy != null) {
                        // updated can only be true when tableDiner was non-null, so this copies
                        // the new id.
                        paidBy.setId(tableDiner.getId());
                        if (paidBy.getOrders() != null && !paidBy.getOrders().isEmpty()) {
                            for (Order3 o : paidBy.getOrders()) {
                                o.setLabel(paidBy.getId());
                            }
                        }
                    }
                    // The cart's kept discounts name the old id: they are dropped and the cart asks again.
                    getHost().getPayment().removeAreaProvider(getHost().getPaymentMethod());
                    getHost().getConfig().fire(EventType.CART_REFRESH);
                }
            }

            // The result tells whether the diner already has a seat on the table
            updated = seatFound;
        }

        return updated;
    }

    /**
     * Reads the main item of the primary order's current table. Callers must have checked that a
     * primary order exists.
     */
    private TableRequest getTableRequest() {
        Order2 order = getTableSession();
        return order.getMainItem();
    }

    private Order2 getTableSession() {
        return getHost().getPrimaryOrder().getCurrentTable();
    }

    /**
     * Finds the area id stored for this address, selected product and place, then asks the product
     * for the matching portion. Needs a primary order with a selected product.
     */
    @Override
    public DeliveryZone findDeliveryZone(Address3 address) {
        Product product = getHost().getPrimaryOrder().getSelectedProduct();
        return product.findPortion(restaurantStore.findLocationAreaId(address, product, getHost().getPrimaryOrder().getPlaceId()));
    }

    /**
     * Removes the stored location-address entry. With a selected product the delete is narrowed to
     * that product code and place; otherwise it goes by address id alone.
     */
    @Override
    public void cancelRestaurantRequest(Address3 address) {
        if (getHost().getPrimaryOrder() != null && getHost().getPrimaryOrder().getSelectedProduct() != null) {
            restaurantStore.deleteLocationAddressFor(address.getId(), getHost().getPrimaryOrder().getSelectedProduct().getCode(), getHost().getPrimaryOrder().getPlaceId());
        } else {
            restaurantStore.deleteLocationAddressById(address.getId());
        }
    }

    /**
     * Sends a reservation. A null email or special instructions is sent as an empty string, and
     * lang comes from the misc_lang resource. partyCount is already a String and is passed through
     * String.valueOf.
     */
    @Override
    public void makeReservation(String firstName, String lastName, String email, String phone, String partyCount,
                                boolean special, boolean isSmoking, long date, String specialInstr,
                                String locationId, String restaurantId,
                                final RestaurantService.ReservationListener reservationListener) {
        RequestManager requestManager = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "makeReservation");

        request.addParam("fn", firstName);
        request.addParam("ln", lastName);
        request.addParam("phone", phone);
        request.addParam("locId", locationId);
        request.addParam("restId", restaurantId);
        request.addParam("pcount", String.valueOf(partyCount));
        request.addParam("email", email != null ? email : "");
        request.addParam("resDate", String.valueOf(date));
        request.addParam("isBirth", String.valueOf(special));
        request.addParam("isSmoke", String.valueOf(isSmoking));
        request.addParam("spinstr", specialInstr != null ? specialInstr : "");
        request.addParam("lang", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));

        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                // The server answers with text, compared ignoring case: "true" gives the localized
                // confirmation, "false" gives a DATA_INTEGRITY error, and any other text is passed
                // to the success callback as the message.
                String msg = (String) response.getData();
                if (msg.equalsIgnoreCase("true")) {
                    reservationListener.onReservationSuccess(CoreManager.getInstance().getApplication().getString(R.string.reservation_done_messageConf));
                } else if (msg.equalsIgnoreCase("false")) {
                    reservationListener.onReservationError(new ApiException(ErrorType.DATA_INTEGRITY));
                } else {
                    reservationListener.onReservationSuccess(msg);
                }
            }

            @Override
            public void onError(Response response) {
                reservationListener.onReservationError(response.getError());
            }
        }, new com.evleto.android.core.adapters.ResponseTextAdapter());
    }

    /**
     * The code parameter is sent only when non-null. Both callbacks are skipped when callback is
     * null.
     */
    @Override
    public void getRestaurantInfo(String restaurantId, String code, final RestaurantService.RestaurantInfoListener callback) {
        RequestManager authState = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "getInfo");
        request.addParam("rId", restaurantId);
        if (code != null)
            request.addParam("code", code);

        authState.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                Restaurant menuData = (Restaurant) response.getData();
                if (callback != null) {
                    callback.onRestaurantInfoSuccess(menuData);
                }
            }

            @Override
            public void onError(Response response) {
                if (callback != null) {
                    callback.onRestaurantInfoError(response.getError());
                }
            }
        }, new com.evleto.android.core.adapters.RestaurantAdapter());
    }

    /**
     * getOwnerId is sent as email and getOwnerName as password, with authVersion "1". A verified
     * result keeps that password through setPendingToken. Errors reach the callback wrapped in a
     * PaymentResult.
     */
    @Override
    public void loginAccount(String restaurantId, CartItem restCredit, boolean getAddressFlag, final AccountListener callback) {
        RequestManager rapi = getHost().getAuthState();
        ServerRequest request = new ServerRequest("User", "login");
        request.addParam("rId", restaurantId);
        request.addParam("email", restCredit.getOwnerId());
        request.addParam("password", restCredit.getOwnerName());
        request.addParam("getAddr", String.valueOf(getAddressFlag));
        request.addParam("authVersion", "1");
        rapi.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CartItem cartItem = (CartItem) response.getData();
                if (cartItem != null && cartItem.isVerified()) {
                    // Only verified results get the token; an unverified or null result is passed
                    // on unchanged.
                    cartItem.setPendingToken(restCredit.getOwnerName());
                }

                if (callback != null) {
                    callback.onAccountSuccess(cartItem);
                }
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "Cannot logged in into your restaurant account");

                if (callback != null) {
                    callback.onAccountError(new PaymentResult(response.getError()));
                }
            }
        }, new com.evleto.android.core.adapters.AccountAdapter());
    }

    /**
     * Same flow as loginAccount, with getSection and getGroup sent as the first and last names. It
     * uses executeWithCallback with the host's retry policy.
     */
    @Override
    public void createAccount(String restaurantId, CartItem restCredit, final AccountListener callback) {
        RequestManager rapi = getHost().getAuthState();
        ServerRequest request = new ServerRequest("User", "createAccount");
        request.addParam("rId", restaurantId);
        request.addParam("email", restCredit.getOwnerId());
        request.addParam("password", restCredit.getOwnerName());
        request.addParam("firstName", restCredit.getSection());
        request.addParam("lastName", restCredit.getGroup());
        request.addParam("authVersion", "1");
        rapi.executeWithCallback(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CartItem cartItem = (CartItem) response.getData();
                if (cartItem != null && cartItem.isVerified()) {
                    cartItem.setPendingToken(restCredit.getOwnerName());
                }

                if (callback != null) {
                    callback.onAccountSuccess(cartItem);
                }
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "Cannot create account for restaurant");

                if (callback != null) {
                    callback.onAccountError(new PaymentResult(response.getError()));
                }
            }
        }, new com.evleto.android.core.adapters.AccountAdapter(), getHost().getRetryPolicy());
    }

    /**
     * Attaches the account to the cart user and optionally imports its addresses. It then stores
     * the history topic, saves and tracks the user, clears the stored registration_id when the
     * push flag is set, saves and refreshes the user in the session store, and fires
     * PROFILE_UPDATE.
     */
    @Override
    public void handleAccountLogin(CartItem hdCredit, boolean getAddressFlag, AuthMode loginType, boolean generatePassword) {
        UserInfo userInfo = getHost().getCart();
        userInfo.hasAccount();
        userInfo.setAccount(hdCredit, generatePassword);
        userInfo.setLoginType(loginType);
        if (getAddressFlag) {
            List<Address3> deliveryAddresses = hdCredit.getAddresses();
            if (deliveryAddresses != null) {
                SessionService sessionContext = getHost().getSessionService();
                for (Address3 a : deliveryAddresses) {
                    // Each address is saved under the current restaurant id before any geocoding
                    // request is made for it.
                    sessionContext.saveAddressWithTag(userInfo, a, CoreManager.getInstance().getRestaurantId(), null);
                    // Addresses without coordinates get geocoded
                    if (a.getLongitude() == 0 && a.getLatitude() == 0) {
                        // The result callback is empty; requestAddress receives the session
                        // service alongside the address.
                        getHost().getPaymentLocation().requestAddress(a, CoreManager.getInstance().getRestaurantId(), getHost().getSessionService(), new GeocodeCallback() {
                            @Override
                            public void onLocationResult(double latitude, double longitude) {
                            }
                        });
                    }

                    // The default address is only set while the stored default id is 0 or below.
                    // Once a positive id is set, later addresses do not replace it.
                    if (userInfo.getDefaultAddressId() <= 0)
                        userInfo.setDefaultAddressId(a.getId());
                }
            }
        }

        getHost().getSessionService().setHistoryTopicId(hdCredit.getHistoryTopic());
        getHost().getSessionService().saveUserAndTrack(userInfo, false, 0);
        if (userInfo.hasPushFlag()) {
            CoreManager.removePref("registration_id");
        }
        getHost().getSessionStore().saveUser(userInfo);
        // The token comes from a source that is not kept, so this refresh cannot be cancelled from
        // here.
        getHost().getSessionStore().refreshUser(new CancellationTokenSource().getToken());

        getHost().getConfig().fire(EventType.PROFILE_UPDATE);
    }

    /**
     * Points are loaded only for carts that have an account.
     */
    public void applyDinerState(Restaurant restaurant, UserInfo cart) {
        if (cart.hasAccount())
            loadUserPoints(restaurant, cart.getAccount());
    }

    /**
     * Fetches the points for this restaurant and account. When the reply has a tracker, its count
     * and reserved values are copied onto itemCredit in place. On error the item keeps its old
     * values.
     */
    public void loadUserPoints(Restaurant restaurant, final CartItem itemCredit) {
        if (itemCredit != null) {
            RequestManager rapi = getHost().getAuthState();
            ServerRequest request = new ServerRequest("User", "getPoints");

            request.addParam("rId", restaurant.getRestaurantId());
            request.addParam("cId", itemCredit.getCode());
            request.addParam("email", itemCredit.getOwnerId());

            rapi.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CartItem accCredit = (CartItem) response.getData();
                    if (accCredit != null && accCredit.hasTracker()) {
                        itemCredit.setCount(accCredit.getCount());
                        itemCredit.setReserved(accCredit.getReserved());
                    }
                }

                @Override
                public void onError(Response response) {
                    // Do nothing
                }
            }, new com.evleto.android.core.adapters.AccountAdapter(true));
        }
    }

    /**
     * Looks up the modifier group by the item ref's id. Returns null when there is no menu or no
     * group map.
     */
    @Override
    public ModifierGroup findModifierGroup(ItemRef itemRef) {
        if (getHost().getMenu() != null && getHost().getMenu().getModifierGroups() != null) {
            return getHost().getMenu().getModifierGroups().get(itemRef.getId());
        } else {
            return null;
        }
    }

    /**
     * Receives the claim-code reply. claimedRestaurant is the restaurant resolved from the local
     * store, or null; fromLocal decides whether the host order is set now or later through
     * setCurrentRestaurant.
     */
    private class ClaimCodeCallbackHandler implements ResponseListener {
        private boolean claimPending;
        private String claimCodeValue;
        private RestaurantService.RestaurantListener claimCallback;
        private boolean fromLocal;
        private Restaurant claimedRestaurant;

        public ClaimCodeCallbackHandler(String claimCodeValue, RestaurantListener callback, boolean fromLocal, Restaurant r) {
            claimPending = true;
            this.claimCodeValue = claimCodeValue;
            this.claimCallback = callback;
            this.fromLocal = fromLocal;
            this.claimedRestaurant = r;
        }

        /**
         * Enables analytics when the host accepts the reply's note. It merges the reply with the
         * stored restaurant and tags the primary seat with the extras and level before finishing.
         */
        @Override
        public void onSuccess(Response response) {
            Basket result = (Basket) response.getData();

            if (getHost().checkCode(result.getNote())) {
                CoreManager.getInstance().setAnalyticsEnabled(true);
            }

            // When not seated, the stored restaurant from resolveRestaurant is kept and only its
            // details are refreshed from the server. When the code did not resolve locally,
            // claimedRestaurant is null and the server's restaurant is used as is.
            if (!result.isPickup() && claimedRestaurant != null) {
                claimedRestaurant.setSession(result.getOrder().getSession());
                claimedRestaurant.setPendingTable(result.getExtras());
                result.setOrder(claimedRestaurant);
            }

            if (result.getOrder().getPrimarySeat() != null) {
                result.getOrder().getPrimarySeat().setDirty(result.getExtras());
                result.getOrder().getPrimarySeat().setLevel(result.getLevel());
            }

            // The pickup flag is passed as dirty, so replacePlaceData runs only for pickup
            // replies.
            handleClaimResult(result, result.isPickup(), fromLocal, response.getError());
        }

        /**
         * Success needs a result and no error. Otherwise the callback gets the error detail, or
         * "Invalid code." when there is no error object.
         */
        void handleClaimResult(Basket result, boolean dirty, boolean fromLocal, ApiException error) {
            boolean success = result != null && error == null;

            CoreUtils.logDebug(TAG, "Claim code canContinue processing: " + success);

            if (!success) {
                String message;
                if (error != null)
                    message = error.getDetail();
                else
                    message = "Invalid code.";

                CoreUtils.logDebug(TAG, "Response error " + message);
                claimCallback.onGetRestaurantError(new PaymentResult(message));
            } else {
                CoreUtils.logDebug(TAG, "Claim code: Calling on success ...");

                finishClaim(result, dirty, fromLocal);
            }
        }

        /**
         * Stamps the claimed code and sets closed to the pickup flag. For a non-local claim it
         * sets the host order, loads points and posts the record job at once; a local claim leaves
         * the job pending. The success callback fires on the calling thread either way.
         */
        private void finishClaim(Basket result, boolean orderDirty, boolean fromLocal) {
            final Restaurant restaurant = result.getOrder();
            restaurant.setCodeClaimed(claimCodeValue);
            restaurant.setClosed(result.isPickup());
            if (!fromLocal) {
                getHost().setOrder(restaurant);
                applyDinerStateToRestaurant(restaurant);
            }

            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Restaurants claimed with a Hipdin code are never recorded. Inside the job
                    // the record runs synchronously, and the place data is replaced with the
                    // reply's lines when orderDirty.
                    if (!com.evleto.android.core.utils.CodeUtils.isHipdinCode(restaurant.getCodeClaimed())) {
                        postRestaurantUpdate(restaurant, false);

                        if (orderDirty) {
                            restaurantStore.replacePlaceData(restaurant, result.getLines());
                        }
                    }

                    // Cleared so that setCurrentRestaurant does not post the same job again.
                    pendingRunnable = null;
                }
            };
            if (!fromLocal)
                getHost().getLocation().post(pendingRunnable);

            claimCallback.onGetRestaurantSuccess(restaurant);
        }

        @Override
        public void onError(Response response) {
            // Set false on error; nothing in this class reads it.
            claimPending = false;

            // With a stored restaurant, a Basket wrapping it with pickup false goes through the
            // success path with no error, so the claim still succeeds from local data without
            // replacing place data.
            if (claimedRestaurant != null) {
                CoreUtils.logDebug(TAG, "Re-creating claim code ...");
                Basket result = new Basket();
                result.setOrder(claimedRestaurant);
                result.setPickup(false);
                handleClaimResult(result, false, fromLocal, null);
            } else
                handleClaimResult(null, false, fromLocal, response.getError());
        }
    }

    // ------- Shortcuts -------

    private Branch findMenuItem(String label, String code) {
        // Returns the first cached nearby branch whose chain id equals label and whose label
        // equals code. Returns null when the cache is empty.
        Branch q = null;
        if (hasNearbyRestaurants()) {
            // The q == null test ends the loop at the first match.
            for (int i = 0; q == null && i < nearbyRestaurants.size(); i++) {
                Branch r = nearbyRestaurants.get(i);
                if (r.getChainId().equals(label)) {
                    if (r.getLabel() != null && r.getLabel().equals(code)) {
                        q = r;
                    }
                }
            }
        }

        return q;
    }

    @Override
    public Task<List<Branch>> searchRestaurants(Address2 lastLocation, final OrderType type, CancellationToken token) {
        // Resolves the user's favourites through collectRestaurants.
        List<Shortcut> shortcuts = getHost().getSessionService().getFavourites();
        return collectRestaurants(lastLocation, type, shortcuts, token);
    }

    @Override
    public Task<List<Branch>> searchNearbyRestaurants(Location location, boolean needDelivery, OrderType orderType, CancellationToken token) {
        // Completed from the response callbacks below; cancellation is only checked once a
        // response arrives.
        final Task.TaskCompletionSource tcs = Task.create();
        Location currentLocation;

        // With no location, a (0,0) location stands in for the coordinates.
        if (location == null) {
            currentLocation = new Location("gps");
            currentLocation.setLongitude(0);
            currentLocation.setLatitude(0);
        } else
            currentLocation = location;

        RequestManager rapi = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Search", "nearBy");
        // Locale.ENGLISH keeps a '.' decimal separator, and %f gives six decimals, e.g. 41.5 is
        // sent as "41.500000".
        request.addParam("lat", String.format(Locale.ENGLISH, "%f", currentLocation.getLatitude()));
        request.addParam("lng", String.format(Locale.ENGLISH, "%f", currentLocation.getLongitude()));
        request.addParam("pn", CoreManager.getInstance().getSession().getName());
        // The delivery check is requested only when restart is not allowed and delivery is needed.
        // When restart is allowed, the restaurant id and km "-2" are sent instead.
        boolean checkDel = !CoreManager.getInstance().isRestartAllowed() && needDelivery;
        request.addParam("checkDeliveryToLocation", String.valueOf(checkDel));
        if (CoreManager.getInstance().isRestartAllowed()) {
            request.addParam("rId", CoreManager.getInstance().getRestaurantId());
            request.addParam("km", "-2");
        }

        // Stored preferences can add FORCED_SEARCH_ENV and FORCED_NOT_LIVE to the request.
        String src = CoreManager.getStringPref("restaurantsFlags");
        if (!TextUtils.isEmpty(src))
            request.addParam("FORCED_SEARCH_ENV", src);
        if (CoreManager.getBooleanPref("restaurantsNotLive", false))
            request.addParam("FORCED_NOT_LIVE", "true");
        // Put orderType into the request
        request.addParam("orderType", String.valueOf(orderType.getValue()));
        request.addParam("REVIEWS", "true");

        CoreUtils.logDebug(TAG, "nearby call" + request.getParams().toString());

        rapi.executeWithCallback(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CoreUtils.logDebug(TAG, "nearby response" + response.getData().toString());
                // A response arriving after cancellation marks the task cancelled, whether it
                // succeeded or failed.
                if (!token.isCancellationRequested())
                    tcs.setResult((List<Branch>) response.getData());
                else
                    tcs.setCancelled();
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "nearby error: " + response.getError().getDetail());
                if (!token.isCancellationRequested())
                    tcs.setError(response.getError());
                else
                    tcs.setCancelled();
            }
        }, new com.evleto.android.core.adapters.LocationListParser(), getHost().getRetryPolicy());

        return tcs.getTask();
    }

    @Override
    public Task<List<Restaurant>> fetchRestaurantsByIds(Iterable<String> rIds, final CancellationToken token) {
        // Same completion and cancellation pattern as searchNearbyRestaurants.
        final Task.TaskCompletionSource tcs = Task.create();

        RequestManager authState = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "getInfos");
        // Ids are joined with ';', e.g. ["r1","r2"] becomes "r1;r2".
        request.addParam("rIds", TextUtils.join(";", rIds));
        authState.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                if (!token.isCancellationRequested())
                    tcs.setResult((List<Restaurant>) response.getData());
                else
                    tcs.setCancelled();
            }

            @Override
            public void onError(Response response) {
                if (!token.isCancellationRequested())
                    tcs.setError(response.getError());
                else
                    tcs.setCancelled();
            }
        }, new com.evleto.android.core.adapters.RestaurantListAdapter());

        return tcs.getTask();
    }

    /**
     * Builds branches for shortcuts in three tiers: the cached nearby results, then the local
     * store, then a single server request for the remaining restaurant ids. Distances are measured
     * from location to each product's address. Shortcuts whose restaurant or product cannot be
     * found are left out.
     */
    public Task<List<Branch>> collectRestaurants(final Address2 location, final OrderType orderType,
                                                 List<Shortcut> shortcuts, final CancellationToken token) {
        final Task.TaskCompletionSource tcs = Task.create();
        final List<Shortcut> missing = new ArrayList<>();
        final List<Branch> loaded = new ArrayList<>();

        // Look in the nearby results first
        for (Shortcut ref : shortcuts) {
            Branch r = findMenuItem(ref.getLabel(), ref.getCode());
            if (r == null) {
                missing.add(ref);
            } else
                loaded.add(r);
        }

        // All shortcuts were found in the cache, so the task completes immediately.
        if (missing.isEmpty()) {
            tcs.setResult(filterBranches(loaded, null));
        } else {
            // Then in the stored restaurants; the rest is loaded from the server
            final Map<String, List<String>> codeMap = new LinkedHashMap<>();

            for (Shortcut ref : missing) {
                Restaurant q = getRestaurantById(ref.getLabel());
                if (q == null) {

                    List<String> keys = codeMap.get(ref.getLabel());
                    if (keys == null) {
                        keys = new ArrayList<>();
                        codeMap.put(ref.getLabel(), keys);
                    }
                    keys.add(ref.getCode());


                } else {
                    // A stored restaurant without the product adds nothing and is not asked for
                    // from the server.
                    Product product = q.findProduct(ref.getCode());
                    if (product != null) {
                        Branch r = new Branch(product, q);
                        r.setDistanceMeters(CoreUtils.distanceMeters(location, product.getAddress()));
                        loaded.add(r);
                    }
                }
            }

            if (!codeMap.isEmpty()) {
                fetchRestaurantsByIds(codeMap.keySet(), token).continueWith(new Continuation<List<Restaurant>, Object>() {
                    public Void then(Task<List<Restaurant>> task) {
                        // On success each requested id is matched with the returned restaurants;
                        // ids the server did not return are skipped.
                        if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            Map<String, Restaurant> references = new HashMap<>();

                            for (Restaurant q : task.getResult()) {
                                references.put(q.getRestaurantId(), q);
                            }

                            for (String qId : codeMap.keySet()) {
                                if (references.containsKey(qId)) {
                                    Restaurant q = references.get(qId);

                                    for (String productCode : codeMap.get(qId)) {
                                        Product product = q.findProduct(productCode);
                                        if (product != null) {
                                            Branch r = new Branch(product, q);
                                            r.setDistanceMeters(CoreUtils.distanceMeters(location, product.getAddress()));
                                            loaded.add(r);
                                        }
                                    }
                                }
                            }

                            tcs.setResult(filterBranches(loaded, null));
                        } else if (task.isFaulted()) {
                            // A failed fetch completes with an empty list, dropping the branches
                            // already found in the cache and the store.
                            tcs.setResult(new ArrayList<Branch>());
                        } else if (task.isCancelled()) {
                            tcs.setCancelled();
                        }
                        return null;
                    }
                });
            } else
                tcs.setResult(filterBranches(loaded, null));
        }

        return tcs.getTask();
    }

    /**
     * Removes branches not available for the given type, when one is given, and branches whose
     * getDistance exceeds 50000. It changes the list in place and returns it.
     */
    private List<Branch> filterBranches(List<Branch> list, OrderType type) {
        Iterator<Branch> branchIterator = list.iterator();
        while (branchIterator.hasNext()) {
            Branch branch = branchIterator.next();
            if (type != null && !CoreUtils.isOrderTypeAvailable(type, branch)) {
                branchIterator.remove();
            }
            if (branch.getDistance() > 50000) {
                branchIterator.remove();
            }
        }
        return list;
    }

    /**
     * Returns the cached branches when the location matches and the same delivery flag was used.
     * Otherwise it searches through the session's restaurant service, passing a null Location when
     * location is null, and caches only a successful result. Errors and cancellation are passed
     * through.
     */
    @Override
    public Task<List<Branch>> searchRestaurantsWithOption(Address2 location, boolean needDelivery, OrderType orderType, CancellationToken token) {
        Task.TaskCompletionSource tcs = Task.create();

        // A null lastSearchDeliverable means nothing is cached yet, so the server is asked.
        if (nearbyRestaurants != null && isSameLocation(location) && lastSearchDeliverable != null && lastSearchDeliverable == needDelivery) {
            tcs.setResult(nearbyRestaurants);
        } else {
            Location currentLocation = null;
            if (location != null) {
                currentLocation = new Location("Custom");
                currentLocation.setLatitude(location.getLatitude());
                currentLocation.setLongitude(location.getLongitude());
            }
            CoreManager.getInstance().getSession().getRestaurantService()
                    .searchNearbyRestaurants(currentLocation, needDelivery, orderType, token)
                    .continueWith(new Continuation<List<Branch>, Void>() {
                        @Override
                        public Void then(Task<List<Branch>> task) {
                            if (!task.isCancelled()) {
                                if (task.isCompleted() && !task.isFaulted()) {
                                    nearbyRestaurants = task.getResult();
                                    lastLocation = location;
                                    lastSearchDeliverable = needDelivery;
                                    tcs.setResult(task.getResult());
                                } else {
                                    tcs.setError(task.getError());
                                }
                            } else {
                                tcs.setCancelled();
                            }
                            return null;
                        }
                    }, token);
        }
        return tcs.getTask();
    }

    /**
     * Sends the chain ids of the given branches joined with commas, each followed by a comma, e.g.
     * chains a and b give "a,b,". It keeps the input branches whose chain id is among the returned
     * ids, in input order.
     */
    @Override
    public Task<List<Branch>> recommendNewRestaurants(final List<Branch> branches) {

        final Task.TaskCompletionSource tcs = Task.create();

        StringBuilder fromPool = new StringBuilder();
        for (Branch selectedRestaurant : branches) {
            fromPool.append(selectedRestaurant.getChainId());
            fromPool.append(",");
        }

        RequestManager authState = getHost().getAuthState();
        ServerRequest request = new ServerRequest("Rest", "recommendNewRestaurants");

        request.addParam("fromPool", fromPool.toString());
        authState.executeWithCallback(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                List<String> recommendedIds = (List<String>) response.getData();

                List<Branch> filteredBranches = new ArrayList<>();
                for (Branch selectedRestaurant : branches) {
                    // Duplicate chain ids in the input are all kept when recommended.
                    if (recommendedIds.contains(selectedRestaurant.getChainId())) {
                        filteredBranches.add(selectedRestaurant);
                    }
                }

                tcs.setResult(filteredBranches);

            }

            @Override
            public void onError(Response response) {
                tcs.setError(response.getError());
            }
        }, new BaseResponseParser() {
            @Override
            protected Object readModel(JsonReader reader) throws IOException {
                List<String> data = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        // Null values are skipped rather than read, since nextString fails on a
                        // NULL token.
                        if (reader.peek().equals(JsonToken.NULL)) {
                            reader.skipValue();
                        } else if (key.equals("id")) {
                            data.add(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                }
                reader.endArray();
                return data;
            }
        }, getHost().getRetryPolicy());

        return tcs.getTask();

    }

    @Override
    public boolean hasNearbyRestaurants() {
        return nearbyRestaurants != null && !nearbyRestaurants.isEmpty();
    }

    @Override
    public void saveRestaurant(String code, Restaurant restaurant) {
        // The boolean result of attachCodeInfo is ignored.
        restaurantStore.attachCodeInfo(code, restaurant);
    }

    @Override
    public CuisineCatalog getRestaurantLanguage() {
        // The misc_lang resource string is the key; a changed app language reloads the catalog
        // from the store.
        String lang = CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang);
        if (restaurantLanguage == null || !restaurantLanguage.getLang().equals(lang)) {
            restaurantLanguage = restaurantStore.findCuisineTypes(lang);
        }
        return restaurantLanguage;
    }

    @Override
    public void setRestaurantLanguage(CuisineCatalog c2) {
        // The catalog is replaced and persisted only when its language or version differs, so
        // re-setting the same version skips the store write.
        if (restaurantLanguage == null || !restaurantLanguage.getLang().equals(c2.getLang())
                || restaurantLanguage.getVersion() != c2.getVersion()) {
            restaurantLanguage = c2;
            restaurantStore.saveCuisineTypes(c2);
        }
    }

    @Override
    public com.evleto.android.core.data.MenuSection getMenuLocale() {
        String lang = CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang);
        // getName holds the language the tags were loaded for.
        if (menuLocale == null || !lang.equals(menuLocale.getName()))
            menuLocale = restaurantStore.findReviewTags(lang);
        return menuLocale;
    }

    @Override
    public void setMenuLocale(com.evleto.android.core.data.MenuSection v) {
        // Replaced and persisted only when the name or selected index differs.
        if (menuLocale == null || !menuLocale.getName().equals(v.getName())
                || menuLocale.getSelectedIndex() != v.getSelectedIndex()) {
            menuLocale = v;
            restaurantStore.saveReviewTags(v);
        }
    }

    // Private Methods


    private boolean isSameLocation(Address2 location) {
        // Two null locations count as the same, and one null as different. A -1 coordinate on
        // either side means a match only when all four values are -1; otherwise the points must be
        // under 1 meter apart. Examples: (-1,-1) and (-1,-1) match; (-1,-1) and (10,20) do not.
        if (lastLocation != null && location != null) {
            if (lastLocation.getLatitude() == -1
                    || lastLocation.getLongitude() == -1
                    || location.getLatitude() == -1
                    || location.getLongitude() == -1) {
                if (!(lastLocation.getLatitude() == -1
                        && lastLocation.getLongitude() == -1
                        && location.getLatitude() == -1
                        && location.getLongitude() == -1)) {
                    return false;
                }

            } else {
                // E.g. two points 0.5 meters apart reuse the cached results; points 2 meters apart
                // trigger a new search.
                return CoreUtils.distanceMeters(location, lastLocation) < 1;
            }
        } else if (lastLocation != null || location != null) {
            return false;
        }
        return true;
    }

}
