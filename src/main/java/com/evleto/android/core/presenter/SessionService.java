/*
 * Declares the operations of the user's session. Login, signup and provider login report through
 * LoginCallback, password reset through ResetPasswordCallback, and address saves through
 * OrderLookupCallback, while the remaining methods return values at once or return bolts Tasks.
 * Several callbacks have a Cancelable variant that joins the callback and Cancelable in one type.
 * By extending CartListener, an implementation also takes on that listener's methods.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.model.Address;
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

    /**
     * Success receives the card list; failure receives the ApiException.
     */
    interface RegisteredCardsCallback {

        void onRegisteredCardsSuccess(List<CardDetails> cardList);

        void onRegisteredCardsError(ApiException e);

    }
    /**
     * Unlike the other callbacks, this one's error carries only a String.
     */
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
         * On success the user arrives together with an OrderHistoryCallback and a boolean flag;
         * errors arrive as ApiException.
         */
        void onUserLoggedInSuccess(UserInfo u, OrderHistoryCallback c, boolean b);

        void onUserLoggedInError(ApiException e);

    }
    /**
     * Joins LoginCallback with Cancelable so one object serves as both; CancelableResetCallback
     * and CancelableOrderCallback do the same for their own callbacks.
     */
    interface CancelableLoginCallback extends LoginCallback, Cancelable {

    }


    interface CancelableResetCallback extends ResetPasswordCallback, Cancelable {

    }
    interface OrderLookupCallback {

        /**
         * Used by saveOrder and both saveAddressWithTag methods: success hands back an Address3,
         * failure a message string.
         */
        void onSuccess(Address3 address);

        void onError(String message);

    }

    interface CancelableOrderCallback extends OrderLookupCallback, Cancelable {

    }

    LanguageSetting findCard(String cardId);

    /**
     * getAccountDataToken, checkPassword, removeAccount and requestAccountData each take the
     * account password and answer through a Task.
     */
    bolts.Task<String> getAccountDataToken(String password);

    bolts.Task<List<String>> getSupportedLanguages(bolts.CancellationToken token);

    bolts.Task<Boolean> checkPassword(String password);

    void saveSession(Address info);

    void deleteAddress(Address3 address);

    void trackAddressEntered(Address3 address, String tag);

    /**
     * findOrder and loadOrderById both look up an Address3 by a long id.
     */
    Address3 findOrder(long serverId);

    List<Address3> findOrdersByRestaurant(String restUniId);

    void setSelectedCard(final LanguageSetting languageSetting);

    /**
     * async controls whether the card is stored on the presenter thread; setSelectedCard stores it
     * at once.
     */
    void saveCard(final LanguageSetting languageSetting, final boolean async);

    Address3 loadOrderById(long id);

    bolts.Task<Boolean> resendValidationCode(bolts.CancellationToken token);

    bolts.Task<Boolean> cancelAccountDataRequest();

    bolts.Task<Boolean> deleteGeneratedAccountData();

    bolts.Task<ContactInfo> getTermsInfo(bolts.CancellationToken token);

    /**
     * getAdCampaign fetches a campaign for an Address2 as a cancellable Task, while
     * consumeAdCampaign returns one synchronously.
     */
    bolts.Task<AdCampaign> getAdCampaign(Address2 address, bolts.CancellationToken token);

    bolts.Task<List<Campaign>> getDonationCampaigns(bolts.CancellationToken token);

    void setHistoryTopicId(String topicId);

    public Address getSessionInfo();

    public List<Address3> getOrders();

    Address3 getSelectedAddress();

    public bolts.Task<Void> registerTermsAgreement();

    public int getFavouriteCount();

    public LanguageSetting getSelectedCard();

    public List<LanguageSetting> getCards();

    UserInfo getCurrentUser();

    bolts.Task<UserInfo> refreshUser(bolts.CancellationToken token);

    AdCampaign consumeAdCampaign();

    boolean isFavourite(Restaurant restaurant);

    Address getRestaurant();

    void logout();

    /**
     * Handed to LoginCallback.onUserLoggedInSuccess together with the user.
     */
    public interface OrderHistoryCallback {

        void onOrderHistoryFromServer();

        void onCancel();

    }

    void login(String email, String password, LoginCallback callback);


    void signup(String firstName, String lastName, String email, String password, String providerId, boolean withValidationCode, LoginCallback callback);

    void getRegisteredCards(RegisteredCardsCallback callback);

    void registerDevice(String token, DeviceRegisterCallback callback);

    void updatePhone(String phoneNo, String intPhoneNo, boolean validated, boolean saveOnServer);

    void deleteAvatar(String pictureId, boolean wasCustomAvatar);

    /**
     * Takes the provider's data as a JSONObject, the network name, a long for the profile photo
     * and the LoginProvider, and reports through the same LoginCallback as login and signup.
     */
    void loginWithProvider(JSONObject data, String socialNetwork, long profilePhoto, LoginProvider provider, LoginCallback callback);

    void removeFavourite(UserInfo u, Shortcut shortcut);

    List<Shortcut> getFavourites();

    /**
     * The three reset calls share ResetPasswordCallback: requestPasswordReset starts with the
     * email, then checkPasswordResetCode and resetPassword work with the code.
     */
    void requestPasswordReset(String email, ResetPasswordCallback callback);

    /**
     * A reset code completes the reset of the email's account with a new password.
     */
    void resetPassword(String email, String code, String password, ResetPasswordCallback callback);

    void uploadAvatar(String localPath, String pictureId);

    /**
     * Checks the reset code sent to the email before a new password is set.
     */
    void checkPasswordResetCode(String email, String code, ResetPasswordCallback callback);

    /**
     * saveOrder, saveAddressWithTag and saveAddressWithTagOption all report the saved Address3
     * through OrderLookupCallback.
     */
    void saveOrder(Address3 address3, OrderLookupCallback callback);

    /**
     * Stores the edited address on the device at once; saveOrder then sends it to the server.
     */
    void updateAddress(Address3 address);

    void saveAddressWithTag(UserInfo u, Address3 address3, String tag, OrderLookupCallback callback);

    /**
     * syncWithServer controls whether the address is also sent to the server; the shorter overload
     * leaves that to the implementation.
     */
    void saveAddressWithTagOption(UserInfo u, Address3 address3, String tag, boolean syncWithServer, OrderLookupCallback callback);

    /**
     * saveUser, saveUserWithProfile and saveUserAndTrack each take the user to store, but only
     * saveUserAndTrack also passes a server-sync flag and an int of change flags.
     */
    void saveUser(UserInfo userInfo);

    /**
     * Writes the current user to the stored preferences at once.
     */
    void flush();

    void saveUserWithProfile(UserInfo userInfo, ProfileData profileData);

    void addFavourite(UserInfo userInfo, Shortcut shortcut);

    void saveUserAndTrack(UserInfo userInfo, boolean syncWithServer, int changeFlags);

    void logoutKeepingProfile();

    void onAuthenticationRequired();

    /**
     * Of the four Boolean tasks that end the interface, only validateEmail takes a
     * CancellationToken.
     */
    bolts.Task<Boolean> createGuestUser(String providerId);

    bolts.Task<Boolean> removeAccount(String password);

    bolts.Task<Boolean> requestAccountData(String password);

    bolts.Task<Boolean> validateEmail(String code, bolts.CancellationToken token);

}
