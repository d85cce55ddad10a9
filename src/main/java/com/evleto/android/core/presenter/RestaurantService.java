/*
 * Extends CartListener, so implementations also receive its lifecycle calls. It groups restaurant
 * lookup, diner updates on a table, account creation and login, merge codes, reservations and
 * branch searches, along with getters and setters for the current restaurant, order, menu locale
 * and language.
 */
package com.evleto.android.core.presenter;

import android.location.Location;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.data.RequestRecord;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.data.MenuSection;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.payment.ResultCallback;
import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.utils.proxy.Cancelable;

import java.util.List;

/**
 * Restaurant, session, account and search operations; the callback-based calls report through the
 * listener interfaces below, and the others return Task objects that take a cancellation token.
 */
public interface RestaurantService extends CartListener {

    boolean updateDinerOnTable();

    void refresh();

    boolean hasNearbyRestaurants();

    void updateMenuOptions(Operation topic, ResultCallback listener);

    void createAccount(String accountId, CartItem intent, AccountListener listener);

    void loginAccount(String accountId, CartItem intent, boolean flag, AccountListener listener);

    void handleAccountLogin(CartItem account, boolean getAddressFlag, AuthMode loginType, boolean generatePassword);

    /**
     * Failures reach the listener as ApiException, while getRestaurant reports its failures as
     * PaymentResult.
     */
    void getRestaurantInfo(String command, String restaurantId, RestaurantInfoListener listener);

    void getRestaurant(String restaurantId, String tableId, boolean isOverrideId, RestaurantListener listener);

    void cancelRestaurantRequest(Address3 requestId);

    /**
     * The merge-code error callback takes no argument, so the caller learns only that the request
     * failed.
     */
    void requestMergeCode(String orderId, Order2 order, MergeCodeListener listener);

    /**
     * Reports through ReservationListener, whose success callback gets a String id.
     */
    void makeReservation(String branchId, String tableId, String name, String reasonId, String phone, boolean isPhone, boolean deposit, long ts, String cardToken, String stripeToken, String userToken, ReservationListener listener);

    interface RestaurantListener {
        void onGetRestaurantError(PaymentResult error);

        void onGetRestaurantSuccess(Restaurant restaurant);
    }

    interface RestaurantInfoListener {
        void onRestaurantInfoError(ApiException e);

        void onRestaurantInfoSuccess(Restaurant restaurant);
    }

    interface MergeCodeListener {
        void onGetMergeCodeError();

        void onGetMergeCodeSuccess(RequestRecord requestRecord);
    }

    interface ReservationListener {
        void onReservationSuccess(String id);

        void onReservationError(ApiException e);
    }

    /**
     * Joins RestaurantListener with Cancelable, so one object can receive the restaurant result
     * and also be cancelled.
     */
    interface RestaurantRequest extends RestaurantListener, Cancelable {

    }

    /**
     * Joins MergeCodeListener with Cancelable in the same way for merge-code requests.
     */
    interface MergeCodeRequest extends MergeCodeListener, Cancelable {

    }

    /**
     * Both createAccount and loginAccount report through this listener, passing a CartItem on
     * success and a PaymentResult on failure.
     */
    interface AccountListener {
        void onAccountSuccess(CartItem record);

        void onAccountError(PaymentResult res);
    }

    /**
     * Accepts any Iterable of ids, and the task yields Restaurant objects rather than Branch.
     */
    bolts.Task<List<Restaurant>> fetchRestaurantsByIds(Iterable<String> ids, bolts.CancellationToken cancellationToken);

    /**
     * The nearby search takes a Location, whereas the two searches below take an Address2.
     */
    bolts.Task<List<Branch>> searchNearbyRestaurants(Location lastLocation, boolean forceNear, OrderType orderType, bolts.CancellationToken cancellationToken);

    bolts.Task<List<Branch>> searchRestaurants(Address2 currentAddress2, OrderType type, bolts.CancellationToken cancellationToken);

    bolts.Task<List<Branch>> searchRestaurantsWithOption(Address2 currentAddress2, boolean isNext, OrderType type, bolts.CancellationToken cancellationToken);

    void setRestaurantLanguage(CuisineCatalog u);

    void setMenuLocale(MenuSection response);

    void clearSavedAddresses();

    ModifierGroup findModifierGroup(ItemRef itemRef);

    CuisineCatalog getRestaurantLanguage();

    /**
     * Unlike the other Task methods, this one takes no cancellation token.
     */
    bolts.Task<List<Branch>> recommendNewRestaurants(List<Branch> branches);

    MenuSection getMenuLocale();

    void setRestaurant(Restaurant branch);

    void setCurrentOrder(UserInfo info);

    void removeRestaurant(Restaurant favoriteRestaurant);

    void setCurrentRestaurant(Restaurant favoriteRestaurant);

    void saveRestaurant(String restaurantId, Restaurant details);

    Restaurant getRestaurantById(String id);

    DeliveryZone findDeliveryZone(Address3 address3);
}
