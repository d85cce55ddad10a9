package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.utils.proxy.Cancelable;
import com.lormevo.sharethemeal.model.Campaign;

import java.util.List;

import org.json.JSONObject;

/**
 * Session, account, card and order-address operations. Methods that return Task run asynchronously
 * and take a CancellationToken where they can be cancelled.
 */
public interface SessionService extends CartListener {

    interface RegisteredCardsCallback {

        void onRegisteredCardsSuccess(List<CardDetails> cardList);

        void onRegisteredCardsError(ApiException e);

    }
    interface DeviceRegisterCallback {

        void onDeviceRegisteredSuccess();

        void onDeviceRegisteredError(String s);

    }
    interface ResetPasswordCallback {

        void onResetPasswordRequestSuccess();

        void onResetPasswordRequestError(ApiException e);

    }
    interface LoginCallback {

        /**
         * The boolean and the history callback are passed through unchanged from the caller.
         */
        void onUserLoggedInSuccess(UserInfo u, OrderHistoryCallback c, boolean b);

        void onUserLoggedInError(ApiException e);

    }
    /**
     * Login callback that can be cancelled so a late reply is not delivered.
     */
    interface CancelableLoginCallback extends LoginCallback, Cancelable {

    }


    interface CancelableResetCallback extends ResetPasswordCallback, Cancelable {

    }
    interface OrderLookupCallback {

        void onSuccess(Address3 address);

        void onError(String message);

    }

    /**
     * Order-lookup callback that can be cancelled.
     */
    interface CancelableOrderCallback extends OrderLookupCallback, Cancelable {

    }

    LanguageSetting findCard(String cardId);

    bolts.Task<String> fetchToken(String tokenName);

    bolts.Task<List<String>> loadCardList(bolts.CancellationToken token);

    bolts.Task<Boolean> validateToken(String tokenId);

    void saveSession(Address2 info);

    void saveOrder(Address3 address);

    void updateAddress(Address3 address, String orderId);

    Address3 findOrder(long serverId);

    List<Address3> findOrdersByRestaurant(String restUniId);

    void saveLanguage(final LanguageSetting languageSetting);

    /**
     * updateServer controls whether the change is also sent to the server; the single-argument
     * overload leaves that choice to the implementation.
     */
    void saveLanguage(final LanguageSetting languageSetting, final boolean updateServer);

    Address3 loadOrderById(long id);

    bolts.Task<Boolean> checkSession(bolts.CancellationToken token);

    bolts.Task<Boolean> isLoggedIn();

    bolts.Task<Boolean> isConnected();

    bolts.Task<ContactInfo> loadContact(bolts.CancellationToken token);

    bolts.Task<AdCampaign> loadOrders(Address2 address, bolts.CancellationToken token);

    bolts.Task<List<Campaign>> loadRestaurants(bolts.CancellationToken token);

    void setDeviceToken(String deviceId);

    public Address2 getSessionInfo();

    public List<Address3> getOrders();

    public bolts.Task<Void> syncOrders();

    public int getStatus();

    public LanguageSetting getActiveCard();

    public List<LanguageSetting> getCards();

    UserInfo getCurrentUser();

    bolts.Task<UserInfo> loadUser(bolts.CancellationToken token);

    AdCampaign getSettings();

    boolean isRestaurantValid(Restaurant restaurant);

    Address2 getRestaurant();

    void logout();

    public interface OrderHistoryCallback {

        void onOrderHistoryFromServer();

        void onCancel();

    }

    void login(String email, String password, LoginCallback callback);


    void login(String login, String firstName, String lastName, String email, String socialNetworks, boolean isLocal, LoginCallback callback);

    void loadRegisteredCards(RegisteredCardsCallback callback);

    void registerDevice(String token, DeviceRegisterCallback callback);

    void updateSettings(String languageCode, String tagIds, boolean eu, boolean callMe);

    void setFlag(String questionnaireKey, boolean answer);

    void loginWithProvider(JSONObject data, String socialNetwork, long profilePhoto, LoginProvider provider, LoginCallback callback);

    void removeShortcut(UserInfo u, Shortcut shortcut);

    List<Shortcut> getCheckins();

    void resetPassword(String email, ResetPasswordCallback callback);

    /**
     * Overloads differ only in argument count and types. Here a reset code completes the reset
     * with a new password that must match verifyPassword.
     */
    void resetPassword(String code, String password, String verifyPassword, ResetPasswordCallback callback);

    void sendCredentials(String socialNetwork, String token);

    /**
     * Social-network variant; it shares the two-String shape with sendCredentials but adds a
     * callback.
     */
    void resetPassword(String socialNetwork, String token, ResetPasswordCallback callback);

    void lookupOrder(Address3 address3, OrderLookupCallback callback);

    void saveUserAddress(UserInfo u, Address3 address3, String language, OrderLookupCallback callback);

    /**
     * login marks a save made as part of signing in; the shorter overload leaves that to the
     * implementation.
     */
    void saveUserAddress(UserInfo u, Address3 address3, String language, boolean login, OrderLookupCallback callback);

    void saveUser(UserInfo userInfo);

    void saveProfile(UserInfo userInfo, ProfileData profileData);

    void saveShortcut(UserInfo userInfo, Shortcut shortcut);

    void saveUserFlags(UserInfo userInfo, boolean login, int mode);

    void clearSession();

    void refreshSession();

    bolts.Task<Boolean> checkDevice(String deviceId);

    bolts.Task<Boolean> checkEmail(String email);

    bolts.Task<Boolean> checkPhone(String phone);

    bolts.Task<Boolean> checkAccount(String login, bolts.CancellationToken token);

}
