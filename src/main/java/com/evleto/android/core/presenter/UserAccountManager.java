/*
 * Keeps the app's one current user, whether anonymous, guest or logged in. It loads and saves that
 * user's profile, device id, session location, saved addresses, favourites and cards through
 * SharedPreferences and local stores, and mirrors changes to the server's User calls when the user
 * is logged in. The shared field currentUser is the in-memory user: getCurrentUser builds it
 * lazily from preferences and gives it the persistent device id, and nearly every other method
 * goes through it. Email, signup and provider logins all end in LoginResponseListener, which
 * applies the server's profile, merges addresses and favourites, re-registers the push token and
 * fires PROFILE_UPDATE. A per-device user topic and an optional history topic are polled by
 * schedules started in onStart, stopped in onStop and rebuilt after a logout through resetUser.
 */
package com.evleto.android.core.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.RequestExecutor;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.connectivity.utils.NetworkUtils;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.calls.impl.SetAvatarCall;
import com.evleto.android.core.command.ActionPrefixFilter;
import com.evleto.android.core.command.EmptyTarget;
import com.evleto.android.core.command.PlainTarget;
import com.evleto.android.core.data.DeliveryLocation;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.format.AdvertisingIdFetcher;
import com.evleto.android.core.format.PaymentCardHelper;
import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.OrderOptions;
import com.evleto.android.core.model.NotificationType;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.TableInfo;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.adapters.PromotionParser;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.CardListAdapter;
import com.evleto.android.core.parsers.DonationCampaignParser;
import com.evleto.android.core.adapters.SessionAdapter;
import com.evleto.android.core.adapters.PropertiesAdapter;
import com.evleto.android.core.adapters.StringListParser;
import com.evleto.android.core.adapters.StringParser;
import com.evleto.android.core.adapters.TermsParser;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.request.AddressRequestFiller;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.AddressDao;
import com.evleto.android.core.storage.sqlite.FavouriteStorage;
import com.evleto.android.core.storage.sqlite.TranslationDao;
import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.ui.widgets.PhotoEditor;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.CurrencySymbols;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.LoginEvent;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.appboy.CustomEvent;
import com.evleto.android.core.utils.analytics.appboy.UserAttribute;
import com.evleto.android.core.utils.analytics.init.AnalyticsInitializer;
import com.evleto.android.core.utils.analytics.tracking.AnalyticsTracker;
import com.evleto.android.core.utils.analytics.tracking.ProviderEvent;
import com.lormevo.android.widgets.util.GeocodeCallback;
import com.lormevo.sharethemeal.model.Campaign;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class UserAccountManager extends AbstractSignalSource implements SessionService {

    /**
     * Log tag for every CoreUtils.logDebug call here except the advertising id messages, which log
     * under "ADVID".
     */
    private static final String TAG = "an";

    /**
     * The shared user instance. applyUserChanges copies new values into it rather than replacing
     * it, so holders of the reference see edits. resetUser swaps in a new instance, so a reference
     * kept from before a logout no longer follows later changes.
     */
    private UserInfo currentUser;
    /**
     * Polling schedules for the device topic and the history topic. Null means not running.
     * stopUserTopic and stopHistoryTopic clear each one together with its record.
     */
    private TaskSchedule userTopic;
    private TaskSchedule historyTopic;
    /**
     * Record polled by the user topic schedule. It is created on the schedule's first run, so its
     * starting sequence is read from apiClient, or 0 on a reset, at that moment and not when the
     * schedule is built.
     */
    private EmptyTarget userTopicRecord;
    /**
     * Highest sequence seen on the user topic. It only ever rises, and it is mirrored into
     * apiClient so a rebuilt schedule resumes from it instead of from the start.
     */
    private int userTopicVersion;
    /**
     * History topic counterparts of the two user topic fields above. They are kept the same way
     * but use the history version stored in apiClient.
     */
    private PlainTarget historyTopicRecord;
    private int historyTopicVersion;
    private Address userLocation;
    /**
     * Held only in memory. setSelectedCard sets it and clearCards clears it, and cards in
     * cardStore are never read back into it, so it starts as null on every new instance.
     */
    private LanguageSetting selectedCard;
    /**
     * One-shot result of getAdCampaign. consumeAdCampaign hands it out once, and a failed or
     * cancelled getAdCampaign clears it.
     */
    private AdCampaign pendingAdCampaign;
    /**
     * Cache filled by the first successful getSupportedLanguages. An empty list counts as missing
     * and causes another request.
     */
    private List<String> supportedLanguages;
    /**
     * Cache of the first successful getDonationCampaigns result. Any non-null list is reused, even
     * an empty one, so it is never fetched again while this instance lives.
     */
    private List<Campaign> donationCampaigns;
    /**
     * Local stores for addresses, favourites and saved cards. They are opened in the constructor
     * and released in onStop.
     */
    private AddressDao addressStore;
    private FavouriteStorage favouriteStore;
    private TranslationDao cardStore;

    /**
     * The three stores share the cache database from ApplicationStorage. The host is passed to the
     * superclass and is reached afterwards through getHost().
     */
    public UserAccountManager(CheckoutScreen host) {
        super(host);

        addressStore = new AddressDao(ApplicationStorage.getInstance().getCacheDb());
        favouriteStore = new FavouriteStorage(ApplicationStorage.getInstance().getCacheDb());
        cardStore = new TranslationDao(ApplicationStorage.getInstance().getCacheDb());
    }

    @Override
    public void uploadAvatar(String localPath, String pictureId) {
        // The cropped image is expected at localPath plus "_c.png". When no bitmap loads, the
        // method does nothing at all: there is no request and no local change.
        Bitmap bitmap = BitmapUtils.loadBitmap(CoreManager.getInstance().getApplication(), localPath + "_c.png");
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is scaled to a fixed 320x320 with filtering off, so a non-square source is
            // stretched. PNG is lossless, and the platform ignores the quality argument 0 for that
            // format.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320, 320, false);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            // Both bitmaps are recycled once their bytes are in the stream. Only the byte array is
            // used after this point.
            bitmap.recycle();
            scaledBitmap.recycle();
            byte[] data = stream.toByteArray();

            // The request carries the local path as the id, the picture id and the PNG bytes as
            // file content. It goes to the host's image request queue instead of the request
            // manager, so no response is handled here.
            ServerRequest request = buildSetAvatarRequest(localPath, pictureId);
            request.setFileContent(data);
            request.setFileContentType("image/png");
            getHost().getImageRequests().enqueue(request);

            // The new avatar id is set locally as soon as the upload is queued, without waiting
            // for the server. If nothing has loaded currentUser yet, it is loaded first so the
            // assignment has a target.
            if (currentUser == null) {
                currentUser = getCurrentUser();
            }

            currentUser.setAvatarId(localPath);
        }
    }

    @Override
    public void deleteAvatar(String pictureId, final boolean wasCustomAvatar) {
        // A null avatar id leaves out the "id" parameter, so this request names only the picture
        // id. The response is parsed with SetAvatarCall's IdMapParser.
        ServerRequest request = buildSetAvatarRequest(null, pictureId);
        getHost().getRequestManager().execute(request,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The local avatar id is cleared only after the server accepts the call,
                        // and only when the removed picture was not a custom one. Errors are only
                        // logged, and local state stays as it was.
                        if (!wasCustomAvatar && currentUser != null) {
                            currentUser.setAvatarId(null);
                        }
                    }

                    @Override
                    public void onError(Response response) {
                        CoreUtils.logDebug(TAG, "Error on delete avatar");
                    }
                },
                new SetAvatarCall.IdMapParser());
    }

    @Override
    public void updatePhone(String phoneNo, String intPhoneNo, boolean validated, boolean saveOnServer) {
        // The phone fields are written to preferences here directly, not through saveUserPrefs, so
        // no other stored field is rewritten. currentUser must already be loaded, because the
        // lines below use it without a null check.
        SharedPreferences preferences = CoreManager.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("phoneNo", phoneNo);
            editor.putString("intPhoneNo", intPhoneNo);
            editor.putBoolean("isPhoneValidated", validated);
            editor.commit();
        }

        currentUser.setIntPhoneNo(intPhoneNo);
        currentUser.setPhoneNo(phoneNo);
        currentUser.setPhoneValidated(validated);
        // The toast with the number is shown and listeners are notified with currentUser before
        // any server call starts.
        notifyPhoneValidated(phoneNo);

        // The number goes to the server only when the caller asks for it, and savePhoneOnServer
        // then skips users who are not logged in.
        if (saveOnServer) {
            savePhoneOnServer(phoneNo, intPhoneNo, validated, currentUser);
        }
    }

    @Override
    public void saveUser(UserInfo user) {
        // Persists the user and notifies listeners, but never contacts the server. Use
        // saveUserAndTrack with change flags to sync.
        applyUserChanges(user, true, false, 0);
    }

    @Override
    public void flush() {
        // Writes the current in-memory user back to preferences. No listener is notified and
        // nothing is sent to the server.
        saveUserPrefs(getCurrentUser());
    }

    @Override
    public void saveUserAndTrack(UserInfo user, boolean syncWithServer, int changeFlags) {
        // The user is registered with AppboyHelper first. changeFlags then chooses the server
        // calls; for example, flags 5 with syncWithServer true send the phone and the name.
        AppboyHelper.registerUser(CoreManager.getInstance().getApplication(), user, false);
        applyUserChanges(user, true, syncWithServer, changeFlags);
    }

    @Override
    public UserInfo getCurrentUser() {
        // Preferences are read only when currentUser is null. The device id lookup and the
        // AppboyHelper init run on every call, so callers in loops pay for both each time.
        SharedPreferences preferences = CoreManager.getPreferences();
        boolean isNewUser = true;
        String userId = null;

        // load the user from the stored preferences
        if (currentUser == null) {
            currentUser = new UserInfo();

            if (preferences != null) {
                currentUser.setFirstName(preferences.getString("UserFirstName", ""));
                currentUser.setLastName(preferences.getString("UserLastName", ""));
                currentUser.setAvatarId(preferences.getString("UserAvatarIdName", ""));
                currentUser.setSpecifiedByUser(preferences.getBoolean("SpecifiedByUser", false));
                currentUser.setEmail(preferences.getString("email", ""));
                currentUser.setPhoneNo(preferences.getString("phoneNo", ""));
                currentUser.setIntPhoneNo(preferences.getString("intPhoneNo", ""));
                currentUser.setPhoneValidated(preferences.getBoolean("isPhoneValidated", false));
                currentUser.setEmailValidated(preferences.getBoolean("emailValidated", false));
                currentUser.setDefaultAddressId(preferences.getLong("defaultUserAddress", -1L));
                // The stored confirmation method defaults to the PUSH code. The second read, with
                // default -1, detects that nothing was ever stored; in that case a user who has an
                // email also gets the EMAIL flag.
                currentUser.setConfirmationMethod(preferences.getInt("confirmationMethod", NotificationType.PUSH.getCode()));
                if (preferences.getInt("confirmationMethod", -1) == -1 && !TextUtils.isEmpty(currentUser.getEmail())) {
                    currentUser.setConfirmationFlag(NotificationType.EMAIL, true);
                }

                // The linked account is rebuilt only if hasAccount was saved as true. It counts as
                // linked only when an account id was stored as well.
                if (preferences.getBoolean("hasAccount", false)) {
                    String accountId = preferences.getString("accountId", null);
                    CartItem account = new CartItem(preferences.getString("accountEmail", ""), preferences.getString("accountPass", ""));
                    account.setUsername(preferences.getString("accountUsername", ""));
                    account.setAccessToken(preferences.getString("accountAccessToken", ""));
                    if (accountId != null) {
                        account.setAccountId(accountId);
                        account.setLinked(true);
                    }
                    currentUser.setAccount(account);
                }

                currentUser.setServerUsername(preferences.getString("serverUsername", null));
                currentUser.setServerAccessToken(preferences.getString("serverAccessToken", null));
                String providerName = preferences.getString("loginProviderName", null);
                if (providerName != null) {
                    // valueOf throws IllegalArgumentException if the stored name matches no
                    // LoginProvider constant.
                    currentUser.setLoginProvider(LoginProvider.valueOf(providerName));
                }

                currentUser.setHistoryTopicId(preferences.getString("historyTopicId", null));
                currentUser.setTableTopicId(preferences.getString("tableTopicId", null));
                currentUser.setGuestAccessToken(preferences.getString("guestAccessToken", null));
                currentUser.setUserFlags(preferences.getInt("userFlags", 0));
            }
        }

        // Every returned user is marked as specified by the user, whatever the stored flag held.
        if (!currentUser.isSpecifiedByUser()) {
            currentUser.setSpecifiedByUser(true);
        }

        if (preferences != null) {
            userId = preferences.getString("userId", null);
        }

        // initialize a new user id if missing
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            CoreManager.putStringPref("userId", userId);

            // FirstOpen makes sure the first-run flags are set only once. A later new id, for
            // example after resetUser clears userId, does not set FirstVisit again.
            if (!CoreManager.getBooleanPref("FirstOpen", false)) {
                CoreManager.putBooleanPref("FirstOpen", true);
                CoreManager.putBooleanPref("FirstVisit", true);
            }
        } else {
            isNewUser = false;
        }

        // The device id is always the stored userId preference. It survives restarts and changes
        // only when that preference is cleared and regenerated above.
        currentUser.setDeviceId(userId);

        // isNewUser is true only on the one call that just generated the id.
        AppboyHelper.onInit(isNewUser, currentUser);
        return currentUser;
    }

    @Override
    public void saveUserWithProfile(UserInfo user, ProfileData profile) {
        // Before applying, the incoming user takes the device id and avatar of the loaded user and
        // keeps the PUSH confirmation bit, so those device-side values survive the field copy in
        // applyUserChanges.
        copyDeviceState(user);
        applyUserChanges(user, true, false, 0);
        // With a profile, the server's addresses and favourites are merged into the local stores
        // and PROFILE_UPDATE fires. Without one, only the user fields are applied.
        if (profile != null) {
            applyProfile(user, profile);
            getHost().getSignalSource().fire(EventType.PROFILE_UPDATE);
        }
    }

    @Override
    public Address getSessionInfo() {
        // The session location is cached after the first valid read. When the stored location is
        // rejected, the field stays null and preferences are read again on the next call.
        if (userLocation == null) {
            Address location = new Address();

            SharedPreferences preferences = CoreManager.getPreferences();
            location.setCity(preferences.getString("locCity", ""));
            location.setStreet(preferences.getString("locStreet", ""));
            location.setStreetNumber(preferences.getString("locStreetNo", ""));
            location.setBusinessAddress(preferences.getString("locBusinessAddress", ""));
            location.setHotelCode(preferences.getString("locHotelCode", ""));
            location.setCountryCode(preferences.getString("locCountryCode", ""));
            // Coordinates are stored as raw double bits in long preferences. The default -1L has
            // every bit set, which is a NaN, so a missing coordinate fails the greater-than-zero
            // test below.
            location.setLatitude(Double.longBitsToDouble(preferences.getLong("locLatitude", -1L)));
            location.setLongitude(Double.longBitsToDouble(preferences.getLong("locLongitude", -1L)));
            // When no type was stored, fromValue receives an empty string.
            location.setLocationType(Address2.LocationType.fromValue(preferences.getString("locType", "")));
            location.setNeedsConfirmation(preferences.getBoolean("locNeedsConfirmation", false));

            // keep the stored location only if it has a city, a street or coordinates
            if (!TextUtils.isEmpty(location.getCity()) || !TextUtils.isEmpty(location.getStreet())
                    || location.getLatitude() > 0.0 && location.getLongitude() > 0.0) {
                // Example: with an empty city and street, latitude 48.1 and longitude 11.5 are
                // kept, but latitude -33.9 is dropped, because both coordinates must be above zero
                // to count.
                userLocation = location;
            }
        }

        return userLocation;
    }

    @Override
    public Address getRestaurant() {
        // Falls back to the selected saved address only when there is no session location. The
        // fallback needs a city or a street and both coordinates above zero. It is then saved as
        // the session, so later calls return it directly.
        Address location = getSessionInfo();

        // no location, use selected address if available
        if (location == null) {
            Address3 selectedAddress = getSelectedAddress();

            // check if there is a selected and a proper address
            if (selectedAddress != null
                    && (!TextUtils.isEmpty(selectedAddress.getCity()) || !TextUtils.isEmpty(selectedAddress.getStreet()))
                    && selectedAddress.getLatitude() > 0.0 && selectedAddress.getLongitude() > 0.0) {
                location = new Address();
                location.setCity(selectedAddress.getCity());
                location.setStreet(selectedAddress.getStreet());
                location.setStreetNumber(selectedAddress.getStreetNumber());

                location.setLatitude(selectedAddress.getLatitude());
                location.setLongitude(selectedAddress.getLongitude());

                // The fallback is marked as USER_ADDRESS, and the saved business name becomes the
                // business address. Hotel code and country code stay unset.
                location.setLocationType(Address2.LocationType.USER_ADDRESS);
                location.setBusinessAddress(selectedAddress.getBusinessName());
                saveSession(location);
            }
        }

        return location;
    }

    @Override
    public void saveSession(Address location) {
        // A null location clears both the cache and the stored loc* keys. When a city is present,
        // it is also sent to AppboyHelper as the last city.
        userLocation = location;
        saveLocationPrefs(location);

        if (location != null && !TextUtils.isEmpty(location.getCity())) {
            AppboyHelper.setUserAttribute(UserAttribute.LAST_CITY, location.getCity());
        }
    }

    @Override
    public void onStart() {
        // The user is loaded first because both topics build their ids from its device id and
        // history topic id.
        currentUser = getCurrentUser();

        refreshHistoryTopic(false);
        getHost().startTopic(getUserTopic(false));

        AnalyticsInitializer.identifyUser(currentUser);
        // Once analytics is ready, getCurrentUser is called again. That repeats the AppboyHelper
        // init for the already loaded user.
        AnalyticsInitializer.runWhenReady(new Runnable() {
            @Override
            public void run() {
                getCurrentUser();
            }
        });
    }

    @Override
    public void onStop() {
        // Each store is read into a local before its null check. The stores are released, but the
        // fields keep their references.
        AddressDao addresses = addressStore;
        if (addresses != null) {
            addresses.release();
        }
        FavouriteStorage favourites = favouriteStore;
        if (favourites != null) {
            favourites.release();
        }
        TranslationDao cards = cardStore;
        if (cards != null) {
            cards.release();
        }

        stopHistoryTopic();
        // getUserTopic(false) builds a schedule when none exists, so stopping without an earlier
        // start still creates one in order to stop it.
        getHost().stopSchedule(getUserTopic(false));
    }

    /**
     * With a default address id above zero, this returns the matching address, or null if none
     * matches. With no default it returns the first stored address, and for an empty list it
     * returns null. currentUser must be loaded.
     */
    public Address3 getSelectedAddress() {
        List<Address3> addressList = getOrders();
        Address3 address = null;

        if (!addressList.isEmpty()) {
            if (currentUser.getDefaultAddressId() > 0L) {
                for (Address3 testAddress : addressList) {
                    if (testAddress.getLocalId() == currentUser.getDefaultAddressId()) {
                        return testAddress;
                    }
                }
                return address;
            }
            address = addressList.get(0);
        }

        return address;
    }

    @Override
    public List<Address3> getOrders() {
        // These calls return saved addresses from addressStore. A null tag returns all of them,
        // and a tag filters by that tag.
        return addressStore.getAddresses((String) null);
    }

    @Override
    public List<Address3> findOrdersByRestaurant(String tag) {
        return addressStore.getAddresses(tag);
    }

    @Override
    public Address3 findOrder(long localId) {
        // Linear search by local id over a fresh read of all stored addresses. Returns null when
        // none matches.
        for (Address3 address : getOrders()) {
            if (address.getLocalId() == localId) {
                return address;
            }
        }

        return null;
    }

    @Override
    public Address3 loadOrderById(long serverId) {
        // Same search, but by server id. An address never synced has server id -1 and is found
        // only by passing -1.
        for (Address3 address : getOrders()) {
            if (address.getServerId() == serverId) {
                return address;
            }
        }

        return null;
    }

    @Override
    public void saveOrder(Address3 address, OrderLookupCallback callback) {
        // Saves for currentUser with no tag and with server sync, going through
        // saveAddressWithTag.
        saveAddressFor(currentUser, address, callback);
    }

    public void saveAddressFor(UserInfo user, Address3 address, OrderLookupCallback callback) {
        saveAddressWithTag(user, address, null, callback);
    }

    @Override
    public void saveAddressWithTag(UserInfo user, Address3 address, String tag, OrderLookupCallback callback) {
        // All public save paths run the local write synchronously; only the sync flag and the tag
        // differ between them.
        saveAddressLocally(user, address, tag, false, true, callback);
    }

    @Override
    public void saveAddressWithTagOption(UserInfo user, Address3 address, String tag, boolean syncWithServer, OrderLookupCallback callback) {
        saveAddressLocally(user, address, tag, false, syncWithServer, callback);
    }

    private void notifyPhoneValidated(String phoneNo) {
        // Uses the application context for the toast, then notifies listeners with currentUser.
        Context context = CoreManager.getInstance().getApplication();
        Toast.makeText(context, context.getResources().getString(R.string.profileInfo_backgroundPhoneValidation, phoneNo), Toast.LENGTH_LONG)
                .show();
        notifyListeners(currentUser);
    }

    /**
     * Persists user first and then copies its fields into currentUser, so existing holders of
     * currentUser see the change. The device id, the topic ids and the auth mode on currentUser
     * are not copied, although saveUserPrefs has already stored user's topic ids.
     */
    private void applyUserChanges(UserInfo user, boolean notifyListeners, boolean syncWithServer, int changeFlags) {
        CoreUtils.logDebug(TAG, "save FN - " + user.getFirstName());
        CoreUtils.logDebug(TAG, "LN - " + user.getLastName());
        CoreUtils.logDebug(TAG, "AURL - " + user.getAvatarId());

        saveUserPrefs(user);

        // Guards calls made before getCurrentUser ever ran.
        if (currentUser == null) {
            currentUser = new UserInfo();
        }

        currentUser.setFirstName(user.getFirstName());
        currentUser.setLastName(user.getLastName());
        currentUser.setAvatarId(user.getAvatarId());
        currentUser.setSpecifiedByUser(user.isSpecifiedByUser());
        currentUser.setDefaultAddressId(user.getDefaultAddressId());
        currentUser.setEmail(user.getEmail());
        currentUser.setPhoneNo(user.getPhoneNo());
        currentUser.setIntPhoneNo(user.getIntPhoneNo());
        currentUser.setPhoneValidated(user.isPhoneValidated());
        currentUser.setEmailValidated(user.isEmailValidated());
        currentUser.setNotifByEmail(user.isNotifByEmail());
        currentUser.setAccount(user.getAccount());
        currentUser.setConfirmationMethod(user.getConfirmationMethod());
        currentUser.setServerUsername(user.getServerUsername());
        currentUser.setServerAccessToken(user.getServerAccessToken());
        currentUser.setLoginProvider(user.getLoginProvider());
        currentUser.setGuestAccessToken(user.getGuestAccessToken());
        currentUser.setUserFlags(user.getUserFlags());

        // the change flags tell which parts of the profile go to the server
        if (syncWithServer) {
            // changeFlags bits: 4 is the phone, 1 the name, 2 the email and 0x10 the email
            // notification setting. For example, 0x13 sends the name, the email and the
            // notification setting. Each call is skipped inside its method for users who are not
            // logged in.
            if ((changeFlags & 4) != 0) {
                savePhoneOnServer(user.getPhoneNo(), user.getIntPhoneNo(), user.isPhoneValidated(), currentUser);
            }
            if ((changeFlags & 1) != 0) {
                saveNameOnServer(user.getFirstName(), user.getLastName(), currentUser);
            }
            if ((changeFlags & 2) != 0) {
                // The email is always sent as not validated, whatever user.isEmailValidated says.
                saveEmailOnServer(user.getEmail(), false, currentUser);
            }
            if ((changeFlags & 0x10) != 0) {
                saveNotifByEmailOnServer(user.isNotifByEmail(), currentUser);
            }
        }

        if (notifyListeners) {
            notifyListeners(currentUser);
        }

        // Analytics receives currentUser on every apply, even when listeners are not notified.
        Analytics.getInstance().updateUser(currentUser);
    }

    /**
     * Writes every stored user field in one commit, which writes synchronously. When the user has
     * no account, only hasAccount is set to false and the old account keys stay. The login
     * provider key is likewise left as it was when the user has none.
     */
    private void saveUserPrefs(UserInfo user) {
        SharedPreferences preferences = CoreManager.getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("UserFirstName", user.getFirstName());
            edit.putString("UserLastName", user.getLastName());
            edit.putString("UserAvatarIdName", user.getAvatarId());
            edit.putBoolean("SpecifiedByUser", user.isSpecifiedByUser());
            edit.putString("phoneNo", user.getPhoneNo());
            edit.putString("email", user.getEmail());
            edit.putString("intPhoneNo", user.getIntPhoneNo());
            edit.putBoolean("isPhoneValidated", user.isPhoneValidated());
            edit.putBoolean("emailValidated", user.isEmailValidated());
            edit.putLong("defaultUserAddress", user.getDefaultAddressId());
            edit.putInt("confirmationMethod", user.getConfirmationMethod());

            boolean hasAccount = user.getAccount() != null;
            edit.putBoolean("hasAccount", hasAccount);
            if (hasAccount) {
                edit.putString("accountUsername", user.getAccount().getUsername());
                edit.putString("accountAccessToken", user.getAccount().getAccessToken());
                edit.putString("accountEmail", user.getAccount().getEmail());
                edit.putString("accountPass", user.getAccount().getPassword());
                edit.putString("accountId", user.getAccount().getAccountId());
                edit.putString("accountHistoryTopic", user.getAccount().getHistoryTopic());
            }

            edit.putString("serverUsername", user.getServerUsername());
            edit.putString("serverAccessToken", user.getServerAccessToken());

            if (user.getLoginProvider() != null) {
                edit.putString("loginProviderName", user.getLoginProvider().name());
            }

            edit.putString("historyTopicId", user.getHistoryTopicId());
            edit.putString("tableTopicId", user.getTableTopicId());
            edit.putString("guestAccessToken", user.getGuestAccessToken());
            edit.putInt("userFlags", user.getUserFlags());
            edit.commit();
        }
    }

    /**
     * Uses the same keys that getSessionInfo reads. A null location removes them all, so the next
     * read finds no city, street or coordinates. For a non-null location, getLocationType must not
     * be null.
     */
    private void saveLocationPrefs(Address2 location) {
        SharedPreferences preferences = CoreManager.getPreferences();

        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();

            if (location != null) {
                edit.putString("locCity", location.getCity());
                edit.putString("locStreet", location.getStreet());
                edit.putString("locStreetNo", location.getStreetNumber());

                edit.putLong("locLatitude", Double.doubleToLongBits(location.getLatitude()));
                edit.putLong("locLongitude", Double.doubleToLongBits(location.getLongitude()));
                edit.putString("locType", location.getLocationType().getValue());
                edit.putBoolean("locNeedsConfirmation", location.isNeedsConfirmation());

                edit.putString("locBusinessAddress", location.getBusinessAddress());
                edit.putString("locHotelCode", location.getHotelCode());
                edit.putString("locCountryCode", location.getCountryCode());
            } else {
                edit.remove("locCity");
                edit.remove("locStreet");
                edit.remove("locStreetNo");
                edit.remove("locLatitude");
                edit.remove("locLongitude");
                edit.remove("locType");
                edit.remove("locNeedsConfirmation");
                edit.remove("locBusinessAddress");
                edit.remove("locHotelCode");
                edit.remove("locCountryCode");
            }

            edit.commit();
        }
    }

    /**
     * A tag selects saveAddress with that tag; no tag selects addAddress. The callback gets
     * exactly one success: from here when no server call will run, otherwise from
     * saveAddressOnServer.
     */
    private void saveAddressLocally(final UserInfo user, final Address3 address, final String tag, boolean async, final boolean syncWithServer, final OrderLookupCallback callback) {
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                if (tag != null) {
                    addressStore.saveAddress(address, tag);
                } else {
                    addressStore.addAddress(address);
                }
                // when the server call runs, it notifies the callback itself
                if (!syncWithServer || !user.isLoggedIn()) {
                    if (callback != null) {
                        callback.onSuccess(address);
                    }
                }
            }
        };
        // With async the local write is posted to the presenter gate, so the server request below
        // could start before it runs. Every caller in this class passes false.
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }

        if (syncWithServer) {
            saveAddressOnServer(address, user, callback);
        }
    }

    /**
     * Sends the address under short keys with its server id (-1 when it has none yet) and the
     * device id, using the user's auth. On success the returned "id" property becomes the server
     * id and the local row is updated before the callback runs. On failure only the callback's
     * onError hears of it.
     */
    private void saveAddressOnServer(final Address3 address, UserInfo user, final OrderLookupCallback callback) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "saveEndUserAddress");
            request.addParam("id", String.valueOf(address.getServerId()));
            request.addParam("ct", address.getState());
            request.addParam("cr", address.getUnit());
            request.addParam("s", address.getStreet());
            request.addParam("st", address.getZip());
            request.addParam("sNr", address.getStreetNumber());
            request.addParam("zip", address.getZipCode());
            request.addParam("bn", address.getBusinessName());
            request.addParam("ap", address.getApartment());
            request.addParam("fl", address.getFloor());
            request.addParam("oi", address.getOtherInfo());
            request.addParam("origlt", String.valueOf(address.getOriginalLatitude()));
            request.addParam("origlg", String.valueOf(address.getOriginalLongitude()));
            request.addParam("lt", String.valueOf(address.getAccuracy()));
            request.addParam("lg", String.valueOf(address.getAltitude()));
            request.addParam("flags", String.valueOf(address.getType()));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on saveEndUserAddress operation");
                    int serverId = Integer.parseInt(((Properties) response.getResult()).getProperty("id"));
                    address.setServerId(serverId);
                    addressStore.updateAddress(address);
                    if (callback != null) {
                        callback.onSuccess(address);
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on saveEndUserAddress operation:" + response.getError().getErrorMessage());
                    if (callback != null) {
                        callback.onError(response.getError().getErrorMessage());
                    }
                }
            }, new PropertiesAdapter(), getHost().getAuth(user));
        }
    }

    private void deleteAddressOnServer(Address3 address, UserInfo user) {
        // Skipped for users who are not logged in and for addresses that never got a server id.
        // The outcome is only logged.
        if (user.isLoggedIn() && address.getServerId() != -1) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "deleteEndUserAddress");
            request.addParam("id", String.valueOf(address.getServerId()));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on deleteEndUserAddress operation");
                    if ((Boolean) response.getResult()) {
                        CoreUtils.logDebug(TAG, "Remove address with success");
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on deleteEndUserAddress operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    /**
     * Stores the edited address on the device only.
     */
    @Override
    public void updateAddress(Address3 address) {
        addressStore.updateAddress(address);
    }

    @Override
    public void deleteAddress(Address3 address) {
        // Reads the host's user, not currentUser. If the address was the default, the default is
        // reset to -1 and saved before removal. The removal is then posted asynchronously and also
        // sent to the server.
        UserInfo user = getHost().getUser();
        if (address.getLocalId() == user.getDefaultAddressId()) {
            user.setDefaultAddressId(-1L);
            getHost().getSessionService().saveUser(user);
        }
        removeAddress(address, true, true);
    }

    public void removeAddress(Address3 address, boolean syncWithServer) {
        // Always asynchronous. mergeAddresses calls it without sync to drop local addresses the
        // server no longer lists.
        removeAddress(address, true, syncWithServer);
    }

    private void removeAddress(final Address3 address, boolean async, boolean syncWithServer) {
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                addressStore.deleteAddress(address);
            }
        };
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }
        if (syncWithServer) {
            deleteAddressOnServer(address, getHost().getUser());
        }
    }

    /**
     * Empties the whole address store. resetUser calls it synchronously when a logout clears
     * addresses.
     */
    private void clearAddresses(boolean async) {
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                addressStore.clearAddresses();
            }
        };
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }
    }

    @Override
    public List<Shortcut> getFavourites() {
        // Reads favourites for currentUser, which must be loaded.
        return getFavourites(currentUser);
    }

    public List<Shortcut> getFavourites(UserInfo user) {
        return favouriteStore.getFavourites(user);
    }

    public void clearFavourites(UserInfo user) {
        // The store is cleared as a whole; the user argument is not passed on to it.
        favouriteStore.clearFavourites();
    }

    @Override
    public void removeFavourite(UserInfo user, Shortcut favourite) {
        // Public add and remove change the store synchronously and then sync with the server.
        removeFavourite(user, favourite, false, true);
    }

    @Override
    public void addFavourite(UserInfo user, Shortcut favourite) {
        addFavourite(user, favourite, false, true);
    }

    @Override
    public void saveCard(final LanguageSetting card, boolean async) {
        // The card is stored for whatever getCurrentUser returns when the task runs. On the async
        // path that may differ from the user at call time.
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                cardStore.saveTranslation(getCurrentUser(), card);
            }
        };
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }
    }

    @Override
    public boolean isFavourite(Restaurant restaurant) {
        // A match needs both the restaurant id and the location id to be equal. equals is called
        // on the restaurant's ids, so those must not be null. A null restaurant gives false.
        if (restaurant != null) {
            for (Shortcut favourite : getFavourites()) {
                if (restaurant.getRestaurantId().equals(favourite.getRestaurantId())
                        && restaurant.getLocationId().equals(favourite.getLocationId())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int getFavouriteCount() {
        // Counts by loading the full favourites list from the store.
        return getFavourites().size();
    }

    @Override
    public LanguageSetting findCard(String id) {
        // Returns the first of the current user's stored cards whose getLanguageCode equals id, or
        // null when none does.
        for (LanguageSetting card : cardStore.getTranslations(getCurrentUser())) {
            if (card.getLanguageCode().equals(id)) {
                return card;
            }
        }
        return null;
    }

    @Override
    public LanguageSetting getSelectedCard() {
        return selectedCard;
    }

    @Override
    public List<LanguageSetting> getCards() {
        return cardStore.getTranslations(getCurrentUser());
    }

    @Override
    public void setSelectedCard(LanguageSetting card) {
        // Saved synchronously, so a getCards call right after already includes the card.
        this.selectedCard = card;
        saveCard(card, false);
    }

    @Override
    public Task<ContactInfo> getTermsInfo(final CancellationToken cancellationToken) {
        // Uses a raw TaskCompletionSource and casts the task at the end. The token is checked only
        // when the response arrives; the request itself keeps running, and its result is then
        // reported as a cancellation.
        final Task.TaskCompletionSource source = Task.create();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "getTermsInfo");
        request.addParam("lang", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        if (SettingsLoader.getInstance().hasAppId()) {
            request.addParam("appId", SettingsLoader.getInstance().getAppId());
        }
        // These two request flags come from the boolean preferences enable_terms_accept and
        // enable_terms_update, both defaulting to false.
        request.addParam("forceAccept", String.valueOf(CoreManager.getPreferences().getBoolean("enable_terms_accept", false)));
        request.addParam("forceUpdate", String.valueOf(CoreManager.getPreferences().getBoolean("enable_terms_update", false)));
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    source.setCancelled();
                    return;
                }
                ContactInfo termsInfo = (ContactInfo) response.getResult();
                source.setResult(termsInfo);
            }

            @Override
            public void onError(Response response) {
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    source.setCancelled();
                    return;
                }
                source.setError(response.getError());
            }
        }, new TermsParser(), getHost().getDefaultAuth());
        return (Task<ContactInfo>) (Task) source.getTask();
    }

    /**
     * The local change comes first, posted or inline, then setFavourite is sent with fav false.
     * The server call needs a logged-in user.
     */
    protected void removeFavourite(final UserInfo user, final Shortcut favourite, boolean async, boolean syncWithServer) {
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                favouriteStore.removeFavourite(user, favourite);
            }
        };
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }
        if (syncWithServer) {
            saveFavouriteOnServer(user, favourite, false);
        }
    }

    /**
     * applyProfile calls this with sync off, because those favourites already came from the
     * server.
     */
    protected void addFavourite(final UserInfo user, final Shortcut favourite, boolean async, boolean syncWithServer) {
        Runnable localTask = new Runnable() {
            @Override
            public void run() {
                favouriteStore.saveFavourite(user, favourite);
            }
        };
        if (async) {
            getHost().getPresenterGate().post(localTask);
        } else {
            localTask.run();
        }
        if (syncWithServer) {
            saveFavouriteOnServer(user, favourite, true);
        }
    }

    /**
     * The outcome is only logged. The local store is not reverted when the server call fails.
     */
    private void saveFavouriteOnServer(UserInfo user, Shortcut favourite, boolean isFavourite) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "setFavourite");
            request.addParam("rId", favourite.getRestaurantId());
            request.addParam("lId", favourite.getLocationId());
            request.addParam("fav", String.valueOf(isFavourite));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on setFavourite operation");
                    Boolean result = (Boolean) response.getResult();
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on setFavourite operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    /**
     * Follows the same pattern as the other save*OnServer methods: nothing happens for a user who
     * is not logged in, the request carries the device id and the user's auth, and the result is
     * only logged.
     */
    private void savePhoneOnServer(String phoneNo, String intPhoneNo, boolean validated, UserInfo user) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "saveEndUserPhone");
            request.addParam("phoneNo", phoneNo);
            request.addParam("intPhoneNo", intPhoneNo);
            request.addParam("isValid", String.valueOf(validated));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on savePhoneOnServer operation");
                    if ((Boolean) response.getResult()) {
                        CoreUtils.logDebug(TAG, "Save phone with success");
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on savePhoneOnServer operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    /**
     * applyUserChanges always calls this with validated false.
     */
    private void saveEmailOnServer(String email, boolean validated, UserInfo user) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "saveEndUserEmail");
            request.addParam("Email", email);
            request.addParam("isValid", String.valueOf(validated));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on saveEmailOnServer operation");
                    if ((Boolean) response.getResult()) {
                        CoreUtils.logDebug(TAG, "Save email with success");
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on saveEmailOnServer operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    private void saveNotifByEmailOnServer(boolean notifByEmail, UserInfo user) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "saveEndUserNotifByEmail");
            request.addParam("notifByEmail", String.valueOf(notifByEmail));
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on saveEndUserNotifByEmail operation");
                    if ((Boolean) response.getResult()) {
                        CoreUtils.logDebug(TAG, "Save notifEmail flag with success");
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG,
                            "Error on saveEndUserNotifByEmail operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    /**
     * Null names are sent as empty strings.
     */
    private void saveNameOnServer(String firstName, String lastName, UserInfo user) {
        if (user.isLoggedIn()) {
            RequestManager requestManager = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User", "saveEndUserName");
            request.addParam("FN", firstName == null ? "" : firstName);
            request.addParam("LN", lastName == null ? "" : lastName);
            request.addParam("deviceId", user.getDeviceId());
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    CoreUtils.logDebug(TAG, "Success on saveNameOnServer operation");
                    if ((Boolean) response.getResult()) {
                        CoreUtils.logDebug(TAG, "Save name with success");
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, "Error on saveNameOnServer operation:" + response.getError().getErrorMessage());
                }
            }, new BooleanAdapter(), getHost().getAuth(user));
        }
    }

    @Override
    public void getRegisteredCards(final RegisteredCardsCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        UserInfo user = getCurrentUser();
        // A user who is neither logged in nor a guest has no cards on the server. Online that
        // yields an empty list and offline a SERVER_COMMUNICATION_ERROR, so the caller can tell
        // the two apart without a request.
        if (!user.isLoggedIn() && !user.isGuest()) {
            if (NetworkUtils.isOnline(CoreManager.getInstance().getApplication())) {
                callback.onRegisteredCardsSuccess(new ArrayList<>());
            } else {
                callback.onRegisteredCardsError(new ApiException(ErrorType.SERVER_COMMUNICATION_ERROR));
            }
        } else {
            requestManager.execute(new ServerRequest("User", "getRegisteredCards"),
                    new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    List cards = (List) response.getResult();
                    callback.onRegisteredCardsSuccess(cards);
                }

                @Override
                public void onError(Response response) {
                    callback.onRegisteredCardsError(response.getError());
                }
            }, new CardListAdapter(), getHost().getAuth(user));
        }
    }

    @Override
    public void loginWithProvider(JSONObject userData, String providerToken, long tokenExpiration, LoginProvider provider, LoginCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        UserInfo user = getCurrentUser();
        ServerRequest request = new ServerRequest("User",
                "createServerAccountIfRequired");
        request.addParam("reqUsername", userData.optString("name"));
        request.addParam("prvId", provider.toString());
        request.addParam("prvToken", providerToken);
        request.addParam("prvUserId", userData.optString("id"));
        request.addParam("prvTokenExpire", String.valueOf(tokenExpiration));
        request.addParam("deviceId", user.getDeviceId());
        // The same deviceVersion constant is sent by signup, login and createGuestUser, and
        // applyLoginResult stores it after a login.
        request.addParam("deviceVersion", "0001");
        request.addParam("oId", user.getDeviceId());
        // vapp is sent only when a restaurant is selected and a virtual app id is set.
        if (CoreManager.getInstance().hasRestaurantSelected()
                && !CurrencySymbols.isNullOrEmpty(SettingsLoader.getInstance().getVirtualAppId())) {
            request.addParam("vapp", SettingsLoader.getInstance().getVirtualAppId());
        }
        // With provider data, the profile JSON takes the first name, last name and email from that
        // data and uses an empty avatar id.
        String profile = buildUserProfileJson(user, userData, getHost().getAllAddresses(), getHost().getAllFavourites());
        if (!TextUtils.isEmpty(profile)) {
            request.addParam("userProfile", profile);
        }
        // htTopicId is always this device's topic, "D-" plus the device id, the same id that
        // getUserTopic polls.
        request.addParam("htTopicId", String.format("D-%s", user.getDeviceId()));
        if (getHost().getCurrentRestaurant() != null) {
            request.addParam("rId", getHost().getCurrentRestaurant().getRestaurantId());
            request.addParam("lId", getHost().getCurrentRestaurant().getLocationId());
        }
        Order2 table = getHost().getCurrentTable();
        // A current table adds its main item's transaction id and its order type value, so the
        // server can link the table to the account.
        if (table != null) {
            request.addParam("tTopicId", table.getMainItem().getTransactionId());
            request.addParam("tOrderType", String.valueOf(table.getOrderType().getValue()));
        }
        request.addParam("prvUserProfile", userData.optString("link"));
        requestManager.execute(request, new LoginResponseListener(callback, provider, AuthMode.LOGIN), new SessionAdapter(), getHost().getDefaultAuth());
    }

    @Override
    public void signup(String firstName, String lastName, String email, String password, String providerId, boolean withValidationCode, LoginCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        UserInfo user = getCurrentUser();
        ServerRequest request = new ServerRequest("User", "signupEndUser");
        request.addParam("fn", firstName);
        request.addParam("ln", lastName);
        request.addParam("email", email);
        request.addParam("pwd", password);
        request.addParam("prvId", providerId);
        request.addParam("deviceId", user.getDeviceId());
        request.addParam("deviceVersion", "0001");
        request.addParam("oId", user.getDeviceId());
        request.addParam("withValidationCode", String.valueOf(withValidationCode));
        String profile = buildUserProfileJson(user, null, getHost().getAllAddresses(), getHost().getAllFavourites());
        if (!TextUtils.isEmpty(profile)) {
            request.addParam("userProfile", profile);
        }
        request.addParam("htTopicId", String.format("D-%s", user.getDeviceId()));
        if (getHost().getCurrentRestaurant() != null) {
            request.addParam("rId", getHost().getCurrentRestaurant().getRestaurantId());
            request.addParam("lId", getHost().getCurrentRestaurant().getLocationId());
        }
        Order2 table = getHost().getCurrentTable();
        if (table != null) {
            request.addParam("tTopicId", table.getMainItem().getTransactionId());
            request.addParam("tOrderType", String.valueOf(table.getOrderType().getValue()));
        }
        requestManager.execute(request, new LoginResponseListener(callback, LoginProvider.EVLETO,
                AuthMode.SIGNUP), new SessionAdapter(), getHost().getDefaultAuth());
    }

    @Override
    public void login(String email, String password, LoginCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        UserInfo user = getCurrentUser();
        ServerRequest request = new ServerRequest("User", "loginEndUser");
        request.addParam("email", email);
        request.addParam("pwd", password);
        request.addParam("deviceId", user.getDeviceId());
        request.addParam("deviceVersion", "0001");
        request.addParam("htTopicId", String.format("D-%s", user.getDeviceId()));
        if (getHost().getCurrentRestaurant() != null) {
            request.addParam("rId", getHost().getCurrentRestaurant().getRestaurantId());
            request.addParam("lId", getHost().getCurrentRestaurant().getLocationId());
        }
        Order2 table = getHost().getCurrentTable();
        if (table != null) {
            request.addParam("tTopicId", table.getMainItem().getTransactionId());
            request.addParam("tOrderType", String.valueOf(table.getOrderType().getValue()));
        }
        requestManager.execute(request, new LoginResponseListener(callback, LoginProvider.EVLETO,
                AuthMode.LOGIN), new SessionAdapter());
    }

    @Override
    public Task<Boolean> createGuestUser(String providerId) {
        final Task.TaskCompletionSource source = Task.create();
        RequestManager requestManager = getHost().getRequestManager();
        final UserInfo user = getCurrentUser();
        if (user.isAnonymous() && !user.isGuestCreated()) {
            ServerRequest request = new ServerRequest("User", "createGuestUser");
            request.addParam("prvId", providerId);
            request.addParam("deviceId", user.getDeviceId());
            request.addParam("deviceVersion", "0001");
            request.addParam("oId", user.getDeviceId());
            String profile = buildUserProfileJson(user, null, getHost().getAllAddresses(), getHost().getAllFavourites());
            if (!TextUtils.isEmpty(profile)) {
                request.addParam("userProfile", profile);
            }
            request.addParam("htTopicId", String.format("D-%s", user.getDeviceId()));
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    OrderOptions result = (OrderOptions) response.getResult();
                    // isAnonymous is checked again because the user may have logged in while the
                    // request ran. The label becomes the guest access token and is saved.
                    if (result != null && result.getLabel() != null && user.isAnonymous()) {
                        user.setGuestAccessToken(result.getLabel());
                        saveUser(user);
                        source.setResult(true);
                    } else {
                        source.setResult(false);
                    }
                }

                @Override
                public void onError(Response response) {
                    CoreUtils.logDebug(TAG, response.getError().getErrorMessage());
                    source.setResult(false);
                }
            }, new SessionAdapter(), getHost().getDefaultAuth());
        } else {
            source.setResult(true);
        }
        return (Task<Boolean>) (Task) source.getTask();
    }

    @Override
    public void requestPasswordReset(String email, final ResetPasswordCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User",
                "requestEndUserPasswordReset");
        request.addParam("email", email);
        request.addParam("lower", "1");
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                Boolean result = (Boolean) response.getResult();
                if (result != null && result) {
                    callback.onResetPasswordRequestSuccess();
                } else {
                    callback.onResetPasswordRequestError(new ApiException(ErrorType.DATA_NOT_FOUND,
                            "Data not found"));
                }
            }

            @Override
            public void onError(Response response) {
                callback.onResetPasswordRequestError(response.getError());
            }
        }, new BooleanAdapter());
    }

    @Override
    public void checkPasswordResetCode(String email, String code, final ResetPasswordCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User",
                "checkEndUserPasswordReset");
        request.addParam("email", email);
        request.addParam("code", code);
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                Boolean result = (Boolean) response.getResult();
                if (result != null && result) {
                    callback.onResetPasswordRequestSuccess();
                } else {
                    callback.onResetPasswordRequestError(new ApiException(ErrorType.SERVER_VALIDATION,
                            "Wrong validation code"));
                }
            }

            @Override
            public void onError(Response response) {
                callback.onResetPasswordRequestError(response.getError());
            }
        }, new BooleanAdapter());
    }

    @Override
    public void resetPassword(String email, String code, String password, final ResetPasswordCallback callback) {
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "resetEndUserPassword");
        request.addParam("email", email);
        request.addParam("code", code);
        request.addParam("pwd", password);
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                Boolean result = (Boolean) response.getResult();
                if (result != null && result) {
                    callback.onResetPasswordRequestSuccess();
                } else {
                    callback.onResetPasswordRequestError(new ApiException(ErrorType.STALE_DATA,
                            "The validation code has expired."));
                }
            }

            @Override
            public void onError(Response response) {
                callback.onResetPasswordRequestError(response.getError());
            }
        }, new BooleanAdapter());
    }

    /**
     * Makes the local store match the server's list. Server addresses that match keep the local id
     * and are saved again, local addresses without a match are removed, and the rest are added.
     * localAddresses is changed in place; applyProfile relies on this to map the default address.
     * No step syncs back to the server.
     */
    public void mergeAddresses(List<Address3> localAddresses, List<Address3> serverAddresses) {
        UserInfo user = getCurrentUser();
        List<Address3> existingAddresses = new ArrayList<>();
        List<Address3> newAddresses = new ArrayList<>();
        if (serverAddresses != null && !serverAddresses.isEmpty()) {
            for (Address3 address : serverAddresses) {
                classifyAddress(address, localAddresses, existingAddresses, newAddresses);
            }
        }
        if (!existingAddresses.isEmpty()) {
            for (Address3 address : existingAddresses) {
                saveAddressWithTagOption(user, address, null, false, null);
            }
        }
        // local addresses that the server no longer has are removed
        for (Address3 address : localAddresses) {
            // This loop runs before new addresses are appended, so those are not checked. A local
            // address with server id -1 never matches, because classifyAddress only accepts real
            // server ids, so it is removed too. Each removal is posted asynchronously.
            if (!containsAddress(address, existingAddresses)) {
                removeAddress(address, false);
            }
        }
        if (!newAddresses.isEmpty()) {
            for (Address3 address : newAddresses) {
                saveAddressWithTagOption(user, address, null, false, null);
                localAddresses.add(address);
                // Addresses with both coordinates exactly 0.0 are sent to the geocoder. The
                // callback passed here ignores the result.
                if (address.getLatitude() == 0.0 && address.getLongitude() == 0.0) {
                    getHost().getGeocoder().requestAddress(address, null, this, new GeocodeCallback() {
                        @Override
                        public void onLocationResult(double latitude, double longitude) {}
                    });
                }
            }
        }
    }

    /**
     * previousUser is read before the reset because clearFavourites receives it. Topics stop
     * before the user changes. Clearing userId makes getCurrentUser create a new device id, and
     * the preferences written from an empty UserInfo become the new user.
     */
    private void resetUser(boolean clearAddresses) {
        UserInfo previousUser = getCurrentUser();
        stopHistoryTopic();
        stopUserTopic();
        CoreManager.putStringPref("userId", null);
        saveUserPrefs(new UserInfo());
        // currentUser must be nulled so that getCurrentUser reloads it from the preferences just
        // overwritten.
        currentUser = null;
        currentUser = getCurrentUser();
        getHost().getOrderHistory().clear();
        getHost().getTableService().stopAutoUpdate();
        if (clearAddresses) {
            clearAddresses(false);
        }
        clearFavourites(previousUser);
        // Per-user flags, group order state and the stored push registration id are removed.
        CoreManager.removePref("NoCheckouts");
        CoreManager.removePref("registration_id");
        CoreManager.removePref("UserSeenJoinSuccess");
        CoreManager.removePref("UserSeenNameConfirm");
        CoreManager.removePref("GroupOrderCreated");
        CoreManager.removePref("GroupOrderOrderType");
        CoreManager.removePref("GroupOrderStarted");
        CoreManager.removePref("GroupOrderAcknowledge");
        // The user topic restarts with reset true, so its sequence begins at 0 under the new
        // device id.
        getHost().startTopic(getUserTopic(true));
        refreshHistoryTopic(false);
    }

    /**
     * Addresses are compared by server id only.
     */
    private boolean containsAddress(Address3 address, List<Address3> addresses) {
        for (Address3 candidate : addresses) {
            if (candidate.getServerId() == address.getServerId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A local match needs a real server id. The loop keeps going after a hit, so with several
     * matches the last local id wins.
     */
    private void classifyAddress(Address3 address, List<Address3> localAddresses,
            List<Address3> existingAddresses, List<Address3> newAddresses) {
        boolean found = false;
        for (Address3 localAddress : localAddresses) {
            if (localAddress.getServerId() != -1 && localAddress.getServerId() == address.getServerId()) {
                found = true;
                address.setLocalId(localAddress.getLocalId());
            }
        }
        if (found) {
            existingAddresses.add(address);
        } else {
            newAddresses.add(address);
        }
    }

    @Override
    public void setHistoryTopicId(String topicId) {
        UserInfo user = getCurrentUser();
        if (!topicId.equals(user.getHistoryTopicId())) {
            user.setHistoryTopicId(topicId);
            applyUserChanges(user, false, false, 0);
            subscribeHistoryTopic(topicId, true);
        }
    }

    /**
     * Uses the device id at call time, which is why performLogout calls this before resetUser
     * changes it. The push token is included when the host has one.
     */
    public void logoutFromServer() {
        RequestManager requestManager = getHost().getRequestManager();
        UserInfo user = getCurrentUser();
        ServerRequest request = new ServerRequest("User", "logoutEndUser");
        request.addParam("deviceId", user.getDeviceId());
        if (!getHost().getPushToken().isEmpty()) {
            request.addParam("token", getHost().getPushToken());
        }
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CoreUtils.logDebug(TAG, "Logout with success from server");
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "Logout with error from server:" + response.getError().getErrorMessage());
            }
        }, new BooleanAdapter(), getHost().getDefaultAuth());
    }

    /**
     * Both overloads first fetch a Firebase instance id token, then call registerDevice(token,
     * callback).
     */
    public void registerDevice(DeviceRegisterCallback callback) {
        requestPushToken(callback);
    }

    public void registerDevice() {
        requestPushToken((DeviceRegisterCallback) null);
    }

    @Override
    public void logout() {
        logoutAndTrack(true, false);
    }

    @Override
    public void logoutKeepingProfile() {
        UserInfo previousUser = getCurrentUser();
        logoutAndTrack(false, false);
        currentUser.setFirstName(previousUser.getFirstName());
        currentUser.setLastName(previousUser.getLastName());
        currentUser.setEmail(previousUser.getEmail());
        currentUser.setPhoneNo(previousUser.getPhoneNo());
        currentUser.setIntPhoneNo(previousUser.getIntPhoneNo());
        currentUser.setPhoneValidated(previousUser.isPhoneValidated());
        currentUser.setEmailValidated(previousUser.isEmailValidated());
        if (previousUser.isNotifByEmail()) {
            currentUser.setConfirmationMethod(NotificationType.EMAIL.getCode());
        }
        saveUser(currentUser);
    }

    public void logoutFromFacebook() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onAuthenticationRequired() {
        UserInfo user = getCurrentUser();
        if (user != null && (user.isLoggedIn() || user.isGuest() && !user.getAccount().isConfirmed())) {
            logoutAndTrack(true, true);
            getHost().getSessionState().put("Warning_Need_Auth", true);
        }
    }

    @Override
    public Task<AdCampaign> getAdCampaign(Address2 location, CancellationToken cancellationToken) {
        final Task.TaskCompletionSource source = Task.create();
        if (!cancellationToken.isCancellationRequested()) {
            RequestManager requestManager = getHost().getRequestManager();
            UserInfo user = getCurrentUser();
            // appId is the selected restaurant id, or an empty string when no restaurant is
            // selected.
            String appId = CoreManager.getInstance().hasRestaurantSelected() ? CoreManager.getInstance().getRestaurantId() : "";
            ServerRequest request = new ServerRequest("User", "getAdCampaign");
            request.addParam("userId", user.getUserId());
            request.addParam("showEveryTime",
                    String.valueOf(CoreManager.getPreferences().getBoolean("show_ad_campaign", false)));
            request.addParam("appId", appId);
            request.addParam("l", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
            // AddressRequestFiller adds the location's parameters to the request.
            new AddressRequestFiller().fillParams(request, location);
            requestManager.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    pendingAdCampaign = (AdCampaign) response.getResult();
                    // prefetch the campaign image
                    if (pendingAdCampaign != null && !TextUtils.isEmpty(pendingAdCampaign.getImageUrl())) {
                        Picasso.get().load(pendingAdCampaign.getImageUrl()).fetch();
                    }
                    source.setResult(pendingAdCampaign);
                }

                @Override
                public void onError(Response response) {
                    pendingAdCampaign = null;
                    source.setError(response.getError());
                }
            }, new PromotionParser(), getHost().getDefaultAuth());
        } else {
            pendingAdCampaign = null;
            source.setResult(null);
        }
        return (Task<AdCampaign>) (Task) source.getTask();
    }

    @Override
    public Task<Boolean> validateEmail(String code, final CancellationToken cancellationToken) {
        final Task.TaskCompletionSource source = Task.create();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Diner",
                "validateEmailAddress");
        request.addParam("code", code);
        request.addParam("email", getCurrentUser().getEmail());
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                if (!cancellationToken.isCancellationRequested()) {
                    source.setResult((Boolean) response.getResult());
                } else {
                    source.setCancelled();
                }
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BaseResponseParser() {
            @Override
            protected Object readModel(JsonReader reader) throws IOException {
                Boolean validated = false;
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (reader.peek().equals(JsonToken.NULL)) {
                        reader.skipValue();
                        continue;
                    }
                    if (name.equals("validated")) {
                        validated = reader.nextBoolean();
                        if (validated) {
                            UserAccountManager.this.getCurrentUser().setEmailValidated(true);
                            UserAccountManager.this.saveUserAndTrack(UserAccountManager.this.getCurrentUser(), false, 0);
                        }
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
                return validated;
            }
        }, getHost().getDefaultAuth());
        return (Task<Boolean>) (Task) source.getTask();
    }

    @Override
    public Task<Boolean> resendValidationCode(CancellationToken cancellationToken) {
        final Task.TaskCompletionSource source = Task.create();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Diner",
                "resendAccountValidationCode");
        request.addParam("email", getCurrentUser().getEmail());
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                // The token is not consulted; the boolean result is passed on as is.
                source.setResult(Boolean.valueOf(((Boolean) response.getResult()).booleanValue()));
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getDefaultAuth());
        return (Task<Boolean>) (Task) source.getTask();
    }

    @Override
    public AdCampaign consumeAdCampaign() {
        AdCampaign adCampaign = this.pendingAdCampaign;
        this.pendingAdCampaign = null;
        return adCampaign;
    }

    @Override
    public Task<List<String>> getSupportedLanguages(CancellationToken cancellationToken) {
        final Task.TaskCompletionSource source = Task.create();
        List<String> languages = supportedLanguages;
        if (languages != null && !languages.isEmpty()) {
            source.setResult(supportedLanguages);
        } else {
            getHost().getRequestManager().execute(new ServerRequest("Menu", "getSupportedLanguages"),
                    new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    supportedLanguages = (List<String>) response.getResult();
                    source.setResult(supportedLanguages);
                }

                @Override
                public void onError(Response response) {
                    source.setError(response.getError());
                }
            }, new StringListParser());
        }
        return (Task<List<String>>) (Task) source.getTask();
    }

    /**
     * After the merge, addresses holds the merged list, so the profile's default server id can be
     * mapped to a local id. If none matches, the user keeps its old default. Favourites are
     * replaced: the store is cleared and each server favourite is added locally without a server
     * call.
     */
    public void applyProfile(UserInfo user, ProfileData profile) {
        List<Address3> addresses = getOrders();
        mergeAddresses(addresses, profile.getAddresses());
        for (Address3 address : addresses) {
            if (profile.getDefaultAddressId() == address.getServerId()) {
                user.setDefaultAddressId(address.getLocalId());
                break;
            }
        }
        clearFavourites(user);
        if (profile.hasFavourites()) {
            for (Shortcut favourite : profile.getFavourites()) {
                addFavourite(user, favourite, false, false);
            }
        }
    }

    /**
     * Maps the event onto the request: name goes to advId, the location type value to name, the
     * note to language, and the formatted address to extraData when present. The token is not
     * consulted.
     */
    public Task<Boolean> recordAdvIdEvent(DeliveryLocation event, CancellationToken cancellationToken) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Misc", "recordAdvIdEvent");
        request.addParam("advId", event.getName());
        request.addParam("name", event.getLocationTypeValue());
        request.addParam("lat", String.valueOf(event.getLatitude()));
        request.addParam("lng", String.valueOf(event.getLongitude()));
        request.addParam("language", event.getNote());
        request.addParam("os", "Android");
        if (!TextUtils.isEmpty(event.getFormattedAddress())) {
            request.addParam("extraData", event.getFormattedAddress());
        }
        if (event.getDetails() != null) {
            // Each detail becomes a numbered parameter; for example, details {"a", "b"} add
            // prop0=a and prop1=b.
            for (int i = 0; i < event.getDetails().length; i++) {
                request.addParam("prop" + i, event.getDetails()[i]);
            }
        }
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter());
        return source.getTask();
    }

    public Task<Boolean> removeAdvId(String advertisingId, CancellationToken cancellationToken) {
        // Removes the advertising id on the server with no auth argument. The token is not
        // consulted.
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Misc", "removeAdvId");
        request.addParam("advId", advertisingId);
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter());
        return source.getTask();
    }

    @Override
    public void trackAddressEntered(final Address3 address, final String tag) {
        // Fire and forget: the returned tasks are dropped. Only a completed, non-faulted,
        // non-cancelled lookup that returned an Info counts; otherwise just a debug line is
        // written.
        AdvertisingIdFetcher.fetchAdvertisingId().continueWith(new Continuation<AdvertisingIdClient.Info, Void>() {
            @Override
            public Void then(Task<AdvertisingIdClient.Info> task) {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult() != null) {
                    AdvertisingIdClient.Info info = task.getResult();
                    if (!info.isLimitAdTrackingEnabled()) {
                        // The event carries the advertising id, the EnterAddress type, the
                        // address, the device language, whether a restaurant is selected, and the
                        // tag.
                        DeliveryLocation event = new DeliveryLocation(info.getId(),
                                DeliveryLocation.LocationType.EnterAddress, address, Locale.getDefault().getLanguage(),
                                CoreManager.getInstance().hasRestaurantSelected(), tag);
                        recordAdvIdEvent(event, new CancellationTokenSource().getToken());
                        CoreUtils.logDebug("ADVID", info.getId());
                    } else {
                        // the user opted out of ad tracking
                        removeAdvId(info.getId(), new CancellationTokenSource().getToken());
                        CoreUtils.logDebug("ADVID", "disabled");
                    }
                } else {
                    CoreUtils.logDebug("ADVID", "Could not get adv id");
                }
                return null;
            }
        });
    }

    @Override
    public Task<Void> registerTermsAgreement() {
        // Sends the acceptance together with the current profile; currentUser must be loaded. A
        // returned label is stored as the guest token only while the user is still anonymous. The
        // task resolves to null on any success.
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User",
                "registerTermsAgreement");
        request.addParam("termsAccepted", "true");
        request.addParam("userId", currentUser.getUserId());
        String profile = buildUserProfileJson(currentUser, null, getHost().getAllAddresses(), getHost().getAllFavourites());
        if (!TextUtils.isEmpty(profile)) {
            request.addParam("userProfile", profile);
        }
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                OrderOptions result = (OrderOptions) response.getResult();
                if (result != null && result.getLabel() != null && currentUser.isAnonymous()) {
                    currentUser.setGuestAccessToken(result.getLabel());
                    saveUser(currentUser);
                }
                source.setResult(null);
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new SessionAdapter(), getHost().getDefaultAuth());
        return source.getTask();
    }

    public void unregisterDevice(String token) {
        // The stored registration id is removed before the request, so it is gone even when the
        // server call fails. Success is ignored.
        UserInfo user = getHost().getUser();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "unregisterDevice");
        request.addParam("userId", user.getUserId());
        request.addParam("token", token);
        request.addParam("appName", SettingsLoader.getInstance().getAppName());
        CoreManager.removePref("registration_id");
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "Error removing registration id from server: " + response.getError().getErrorMessage());
            }

            @Override
            public void onSuccess(Response response) {}
        }, new BooleanAdapter(), getHost().getDefaultAuth());
    }

    @Override
    public Task<Boolean> checkPassword(String password) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "checkPassword");
        request.addParam("pwd", password);
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<Boolean> removeAccount(String password) {
        // The password is sent only when it is not empty. After any successful response the local
        // full reset and the tracker reset run, whatever boolean the server returns. On error
        // nothing changes locally.
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "removeAccount");
        if (!TextUtils.isEmpty(password)) {
            request.addParam("pwd", password);
        }
        // a user without a server account only needs the local cleanup
        if (currentUser.isAnonymous() && !currentUser.isGuestCreated()) {
            performLogout(true, true);
            AnalyticsTracker.getInstance().reset();
            source.setResult(true);
        } else {
            executor.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    performLogout(true, true);
                    AnalyticsTracker.getInstance().reset();
                    source.setResult((Boolean) response.getResult());
                }

                @Override
                public void onError(Response response) {
                    source.setError(response.getError());
                }
            }, new BooleanAdapter(), getHost().getAuth(currentUser));
        }
        return source.getTask();
    }

    @Override
    public Task<Boolean> requestAccountData(String password) {
        // This and the next three calls share one pattern: an optional password, the current
        // user's auth, and the server's result passed straight to the task.
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "requestAccountData");
        if (!TextUtils.isEmpty(password)) {
            request.addParam("pwd", password);
        }
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<String> getAccountDataToken(String password) {
        // Resolves with the string that StringParser returns.
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "getAccountDataToken");
        if (!TextUtils.isEmpty(password)) {
            request.addParam("pwd", password);
        }
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((String) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new StringParser(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<Boolean> cancelAccountDataRequest() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        getHost().getRequestManager().execute(new ServerRequest("User", "cancelAccountDataRequest"),
                new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<Boolean> deleteGeneratedAccountData() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        getHost().getRequestManager().execute(new ServerRequest("User", "deleteGeneratedAccountDataRequest"),
                new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getResult());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new BooleanAdapter(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<UserInfo> refreshUser(final CancellationToken cancellationToken) {
        // Only the user flags are taken from the response, read from its priority value. Nothing
        // is saved here, so the new flags reach preferences with the next save.
        final TaskCompletionSource<UserInfo> source = new TaskCompletionSource<>();
        RequestExecutor executor = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "getEndUser");
        request.addParam("userId", getCurrentUser().getUserId());
        executor.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                if (!cancellationToken.isCancellationRequested()) {
                    OrderOptions result = (OrderOptions) response.getResult();
                    getCurrentUser().setUserFlags(result.getPriority());
                    source.setResult(getCurrentUser());
                } else {
                    source.setCancelled();
                }
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new SessionAdapter(), getHost().getAuth(currentUser));
        return source.getTask();
    }

    @Override
    public Task<List<Campaign>> getDonationCampaigns(final CancellationToken cancellationToken) {
        // Cached after the first success, and a cached list still prefetches its images on each
        // call. The token matters only when a response arrives.
        final TaskCompletionSource<List<Campaign>> source = new TaskCompletionSource<>();
        List<Campaign> campaigns = this.donationCampaigns;
        if (campaigns != null) {
            prefetchCampaignImages(campaigns);
            source.setResult(this.donationCampaigns);
        } else {
            RequestExecutor executor = getHost().getRequestManager();
            ServerRequest request = new ServerRequest("User",
                    "getDonationCampaigns");
            request.addParam("lang", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
            executor.execute(request, new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    if (!cancellationToken.isCancellationRequested()) {
                        donationCampaigns = (List<Campaign>) response.getResult();
                        prefetchCampaignImages(donationCampaigns);
                        source.setResult(donationCampaigns);
                    } else {
                        source.setCancelled();
                    }
                }

                @Override
                public void onError(Response response) {
                    source.setError(response.getError());
                }
            }, new DonationCampaignParser(), getHost().getAuth(currentUser));
        }
        return source.getTask();
    }

    @Override
    public void registerDevice(final String token, final DeviceRegisterCallback callback) {
        // Registers the push token for the host's user and stores it as registration_id on
        // success. After a login, applyLoginResult clears that preference before calling
        // registerDevice.
        UserInfo user = getHost().getUser();
        RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("User", "registerDevice");
        request.addParam("userId", user.getUserId());
        request.addParam("token", token);
        request.addParam("appName", SettingsLoader.getInstance().getAppName());
        requestManager.execute(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                CoreManager.putStringPref("registration_id", token);
                if (callback != null) {
                    callback.onDeviceRegisteredSuccess();
                }
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(TAG, "Error sending registration id to the server: " + response.getError().getErrorMessage());
                if (callback != null) {
                    callback.onDeviceRegisteredError("Error sending registration id to server");
                }
            }
        }, new BooleanAdapter(), getHost().getDefaultAuth());
    }

    /**
     * Order matters. Cards are read and the server logout is sent while the old user and device id
     * are still current. The table is read before resetUser changes state. A full reset also
     * clears location and cards; otherwise saved payment cards are cleared only when cards
     * existed.
     */
    private void performLogout(boolean clearAddresses, boolean fullReset) {
        List<LanguageSetting> cards = getCards();
        logoutFromFacebook();
        logoutFromServer();
        Order2 table = getHost().getCurrentTable();
        resetUser(clearAddresses);
        if (fullReset) {
            clearLocationData();
        } else if (cards != null && !cards.isEmpty()) {
            PaymentCardHelper.clearSavedCards(getHost());
        }
        TableManager tableService = getHost().getTableService();
        // recreate the table the user was sitting at
        if (table != null && getHost().getCurrentRestaurant() != null) {
            // The table is recreated with the same order type for the new user. Creation errors
            // are ignored, and success fires TABLE_CHANGE.
            tableService.createTableAndJoin(table.getOrderType(), new TableManager.TableCreationListener() {
                @Override
                public void onTableCreationSuccess(Order2 createdTable) {
                    getHost().getSignalSource().fire(EventType.TABLE_CHANGE);
                }

                @Override
                public void onTableCreationError(PaymentResult error) {}
            });
        }
        // alreadyLoggedIn is set to false here and to true in applyLoginResult.
        getHost().getSessionState().put("alreadyLoggedIn", false);
    }

    private void clearLocationData() {
        // A null session removes the stored location keys. The overview flags are reset and cards
        // are cleared together with the selected card.
        saveSession((Address) null);
        CoreManager.putBooleanPref("overview_displayed", false);
        CoreManager.putBooleanPref("join_overview_displayed", false);
        clearCards();
    }

    private void logoutAndTrack(boolean clearAddresses, boolean fullReset) {
        // The logout is tracked with the ids of the new user that the reset created, and analytics
        // is then told about that user.
        LoginEvent event = new LoginEvent(null);
        performLogout(clearAddresses, fullReset);
        Analytics.getInstance()
                .trackLogin(event, getCurrentUser().getUserId(), AuthMode.LOGOUT, getCurrentUser().getDeviceId());
        AnalyticsInitializer.identifyUser(getCurrentUser());
    }

    private void copyDeviceState(UserInfo user) {
        // Nothing is copied when no user is loaded yet. The PUSH code is ORed into the
        // confirmation method, which makes the method a bit set; the other bits on user stay.
        UserInfo current = currentUser;
        if (current == null) {
            return;
        }
        user.setDeviceId(current.getDeviceId());
        user.setAvatarId(current.getAvatarId());
        if (current.isPushConfirmation()) {
            user.setConfirmationMethod(user.getConfirmationMethod() | NotificationType.PUSH.getCode());
        }
    }

    private String buildUserProfileJson(UserInfo user, JSONObject providerData, List<Address3> addresses,
            List<Shortcut> favourites) {
        // Serializes the user, addresses and favourites into the userProfile JSON used by login,
        // signup, guest creation and terms agreement. Missing strings become empty strings. On an
        // IOException the text written so far is returned.
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        try {
            writer.beginObject();
            if (providerData != null) {
                writer.name("FN").value(providerData.optString("first_name"));
                writer.name("LN").value(providerData.optString("last_name"));
                writer.name("Email").value(providerData.optString("email"));
                writer.name("AId").value("");
            } else {
                writer.name("FN").value(user.getFirstName() != null ? user.getFirstName() : "");
                writer.name("LN").value(user.getLastName() != null ? user.getLastName() : "");
                writer.name("Email").value(user.getEmail() != null ? user.getEmail() : "");
                writer.name("AId").value(user.getAvatarId() != null ? user.getAvatarId() : "");
            }
            // Phone fields are written only when a phone number is set.
            if (!TextUtils.isEmpty(user.getPhoneNo())) {
                writer.name("phoneNo").value(user.getPhoneNo());
                writer.name("intPhoneNo").value(user.getIntPhoneNo() != null ? user.getIntPhoneNo() : "");
                writer.name("valPhone").value(user.isPhoneValidated());
            }
            Address3 defaultAddress = null;
            writer.name("DelAddrs");
            writer.beginArray();
            for (Address3 address : addresses) {
                // The default address is picked up while writing; a default id of -1 means there
                // is none.
                if (defaultAddress == null && user.getDefaultAddressId() != -1L && address.getLocalId() == user.getDefaultAddressId()) {
                    defaultAddress = address;
                }
                // a street given on two lines keeps the second line as extra info
                if (!TextUtils.isEmpty(address.getStreet())) {
                    // Example: street "Main St\nBack door" with no other info becomes street "Main
                    // St" and other info "Back door"; lines past the second are dropped. The
                    // address object itself is changed, not only the JSON.
                    String[] lines = address.getStreet().split("\\n");
                    if (lines.length > 1 && TextUtils.isEmpty(address.getOtherInfo())) {
                        address.setStreet(lines[0]);
                        address.setOtherInfo(lines[1]);
                    }
                }
                writer.beginObject();
                // Known addresses are sent by server id, and new ones by local id under
                // internalId.
                if (address.getServerId() != -1) {
                    writer.name("id").value(address.getServerId());
                } else {
                    writer.name("internalId").value(address.getLocalId());
                }
                writer.name("c").value(address.getState() != null ? address.getState() : "");
                writer.name("co").value(address.getUnit() != null ? address.getUnit() : "");
                writer.name("st").value(address.getZip() != null ? address.getZip() : "");
                writer.name("s").value(address.getStreet() != null ? address.getStreet() : "");
                writer.name("sNr").value(address.getStreetNumber() != null ? address.getStreetNumber() : "");
                writer.name("z").value(address.getZipCode() != null ? address.getZipCode() : "");
                writer.name("bn").value(address.getBusinessName() != null ? address.getBusinessName() : "");
                writer.name("ap").value(address.getApartment() != null ? address.getApartment() : "");
                writer.name("fl").value(address.getFloor() != null ? address.getFloor() : "");
                writer.name("oi").value(address.getOtherInfo() != null ? address.getOtherInfo() : "");
                // lt and lg are left out when their value is exactly 0.0.
                if (address.getAccuracy() != 0.0) {
                    writer.name("lt").value(address.getAccuracy());
                }
                if (address.getAltitude() != 0.0) {
                    writer.name("lg").value(address.getAltitude());
                }
                writer.name("flags").value(address.getType());
                writer.endObject();
            }
            writer.endArray();
            writer.name("Fav");
            writer.beginArray();
            if (favourites != null) {
                for (Shortcut favourite : favourites) {
                    writer.beginObject();
                    writer.name("rId").value(favourite.getRestaurantId());
                    writer.name("lId").value(favourite.getLocationId());
                    writer.endObject();
                }
            }
            writer.endArray();
            if (defaultAddress != null) {
                // defAdd is the server id, or the negated local id for a default that was never
                // synced; for example, local id 7 without a server id gives -7.
                writer.name("defAdd").value(defaultAddress.getServerId() != -1 ? defaultAddress.getServerId() : -user.getDefaultAddressId());
            }
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringWriter.toString();
    }

    private TaskSchedule getUserTopic(final boolean reset) {
        // Built once and kept until stopUserTopic clears it, so reset only matters on the first
        // call after that; resetUser passes true to start at sequence 0. The user is captured at
        // build time for the topic id.
        final UserInfo user = getCurrentUser();
        if (userTopic == null) {
            final OperationWriter listener = new OperationWriter() {
                @Override
                public void onComplete(Collection<Operation> records,
                        List<Record> operations) {
                    CoreUtils.logDebug(TAG,
                            "Auto update on user topic: "
                            + records.iterator().next().getTransactionId());
                    // When operations arrived, the stored version is raised to the record's
                    // sequence. An equal or lower sequence is ignored.
                    if (operations.size() > 0) {
                        CoreUtils.logDebug(TAG,
                                "Auto update on user topic, no of ops: " + operations.size());
                        EmptyTarget record = (EmptyTarget) records.iterator()
                                .next();
                        if (record.getSequence() > userTopicVersion) {
                            userTopicVersion = record.getSequence();
                            apiClient.setUserTopicVersion(userTopicVersion);
                        }
                    }
                }

                @Override
                public void onFailure(Collection<Operation> records) {
                    CoreUtils.logDebug(TAG,
                            "Could not performed auto update on user topic: "
                            + records.iterator().next().getTransactionId());
                }
            };
            userTopic = new TaskSchedule(new Executable() {
                @Override
                public void execute() {
                    // The record is made on the schedule's first run and reused by every later
                    // run.
                    if (userTopicRecord == null) {
                        userTopicRecord = new EmptyTarget();
                        userTopicRecord.setTransactionId(String.format("D-%s", user.getDeviceId()));
                        userTopicRecord.setSequence(!reset ? apiClient.getUserTopicVersion() : 0);
                        userTopicVersion = userTopicRecord.getSequence();
                    }
                    getHost().addItem(userTopicRecord, listener);
                }
            }, true);
        }
        return userTopic;
    }

    /**
     * Replaces any running history schedule with a new one for topicId. With reset, the local
     * order history is cleared and polling starts at sequence 0; otherwise it resumes from the
     * version stored in apiClient. The record is added with an ActionPrefixFilter for "History".
     */
    private void subscribeHistoryTopic(final String topicId, final boolean reset) {
        stopHistoryTopic();
        if (reset) {
            getHost().getOrderHistory().clear();
        }
        final OperationWriter listener = new OperationWriter() {
            @Override
            public void onComplete(Collection<Operation> records,
                    List<Record> operations) {
                CoreUtils.logDebug(TAG,
                        "Auto update on logged in history topic: "
                        + records.iterator().next().getTransactionId());
                if (operations.size() > 0) {
                    CoreUtils.logDebug(TAG,
                            "Auto update on logged in history topic, no of ops: " + operations.size());
                    PlainTarget record = (PlainTarget) records.iterator().next();
                    if (record.getSequence() > historyTopicVersion) {
                        historyTopicVersion = record.getSequence();
                        apiClient.setHistoryTopicVersion(historyTopicVersion);
                    }
                }
            }

            @Override
            public void onFailure(Collection<Operation> records) {
                CoreUtils.logDebug(TAG,
                        "Could not perform update on logged in history topic: "
                        + records.iterator().next().getTransactionId());
            }
        };
        historyTopic = new TaskSchedule(new Executable() {
            @Override
            public void execute() {
                if (historyTopicRecord == null) {
                    historyTopicRecord = new PlainTarget();
                    historyTopicRecord.setTransactionId(topicId);
                    historyTopicRecord.setSequence(reset ? 0 : apiClient.getHistoryTopicVersion());
                    historyTopicVersion = historyTopicRecord.getSequence();
                }
                getHost().addItemWithOptions(historyTopicRecord, listener, new ActionPrefixFilter("History"));
            }
        }, true);
        getHost().startTopic(historyTopic);
    }

    private void refreshHistoryTopic(boolean reset) {
        // Startup passes reset false. After a login picks the server history, true is passed,
        // which clears the local order history.
        UserInfo user = getCurrentUser();
        // the device topic is handled by the user topic
        if (!TextUtils.isEmpty(user.getHistoryTopicId()) && !user.getHistoryTopicId().equals(String.format("D-%s", user.getDeviceId()))) {
            subscribeHistoryTopic(user.getHistoryTopicId(), reset);
        }
    }

    /**
     * Clearing the record too makes the next schedule build a fresh record with the new topic id
     * and sequence.
     */
    private void stopHistoryTopic() {
        if (historyTopic != null) {
            getHost().stopSchedule(historyTopic);
            historyTopic = null;
            historyTopicRecord = null;
        }
    }

    private void stopUserTopic() {
        if (userTopic != null) {
            getHost().stopSchedule(userTopic);
            userTopic = null;
            userTopicRecord = null;
        }
    }

    private void requestPushToken(final DeviceRegisterCallback callback) {
        // A cancelled token lookup ends silently without calling the callback. A failed one shows
        // a toast and reports an error.
        FirebaseInstanceId.getInstance().getInstanceId().continueWith(new com.google.android.gms.tasks.Continuation<InstanceIdResult, Void>() {
            @Override
            public Void then(com.google.android.gms.tasks.Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    registerDevice(task.getResult().getToken(), callback);
                } else if (!task.isCanceled()) {
                    Toast.makeText(CoreManager.getInstance().getApplication().getApplicationContext(),
                            "Cannot register device for push notification.", Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onDeviceRegisteredError("Cannot register device!");
                    }
                }
                return null;
            }
        });
    }

    /**
     * Null or empty values leave their parameter out.
     */
    private ServerRequest buildSetAvatarRequest(String avatarId, String pictureId) {
        ServerRequest request = new ServerRequest("User", "setAvatar");
        if (!TextUtils.isEmpty(avatarId)) {
            request.addParam("id", avatarId);
        }
        if (!TextUtils.isEmpty(pictureId)) {
            request.addParam("pid", pictureId);
        }
        return request;
    }

    @Override
    protected void deliver(ModuleMarker listener, Object data) {
        UserInfo user = (UserInfo) data;
        if (user != null) {
            if (user.getFirstName() == null) {
                user.setFirstName(Build.MODEL);
            }
            if (user.getLastName() == null) {
                user.setLastName("");
            }
            if (listener instanceof ValueListener) {
                ((ValueListener) listener).deliver(user);
            }
        }
    }

    private void clearCards() {
        // Clears the in-memory selection and every stored card.
        selectedCard = null;
        cardStore.clearTranslations();
    }

    /**
     * Fetches each image URL into Picasso's cache ahead of display; campaigns without a URL are
     * skipped.
     */
    private void prefetchCampaignImages(List<Campaign> campaigns) {
        for (Campaign campaign : campaigns) {
            if (!TextUtils.isEmpty(campaign.getImageUrl())) {
                Picasso.get().load(campaign.getImageUrl()).fetch();
            }
        }
    }

    /**
     * Handles the response of provider login, signup and email login. applyAuthMode changes
     * authMode, so one instance serves one response.
     */
    private class LoginResponseListener implements ResponseListener {
        private LoginCallback callback;
        private LoginProvider provider;
        private AuthMode authMode;

        public LoginResponseListener(LoginCallback callback, LoginProvider provider, AuthMode authMode) {
            this.callback = callback;
            this.provider = provider;
            this.authMode = authMode;
        }

        @Override
        public void onSuccess(Response response) {
            final OrderOptions result = (OrderOptions) response.getResult();
            // A result without a key, which is used as the server username, is treated as a failed
            // login.
            if (result != null && !TextUtils.isEmpty(result.getKey())) {
                final UserInfo user = getCurrentUser();
                OrderHistoryCallback historyPrompt = null;
                // The current history topic is the user's own one, or the device topic when none
                // is set.
                String currentTopicId = !TextUtils.isEmpty(user.getHistoryTopicId()) ? user.getHistoryTopicId() : String.format("D-%s", user.getDeviceId());
                applyAuthMode(user, result);
                // a different history on the server lets the user choose which one to keep
                if (result.getCategory() != null && !result.getCategory().equals(currentTopicId)) {
                    // Nothing from the result is applied yet. applyLoginResult runs only if the
                    // user chooses the server history, which then becomes the history topic and is
                    // subscribed with reset. Cancelling clears the auth mode and logs out of
                    // Facebook, leaving the local user as it was.
                    historyPrompt = new OrderHistoryCallback() {
                        @Override
                        public void onOrderHistoryFromServer() {
                            applyLoginResult(user, result);
                            user.setHistoryTopicId(result.getCategory());
                            refreshHistoryTopic(true);
                            applyUserChanges(user, false, false, 0);
                        }

                        @Override
                        public void onCancel() {
                            user.setAuthMode(null);
                            logoutFromFacebook();
                        }
                    };
                } else {
                    applyLoginResult(user, result);
                }
                // hasUserData tells the caller whether a local phone or addresses exist. In the
                // prompt case it reflects the state before applyLoginResult.
                boolean hasUserData = !TextUtils.isEmpty(user.getPhoneNo()) || !getOrders().isEmpty();
                this.callback.onUserLoggedInSuccess(user, historyPrompt, hasUserData);
                return;
            }
            this.callback.onUserLoggedInError(new ApiException(ErrorType.ILLEGAL_CODE_ERROR));
        }

        /**
         * Only LOGIN can change. When the result's flag is set it becomes SIGNUP; this is the same
         * flag that applyLoginResult stores as the new-account marker. SIGNUP stays SIGNUP.
         */
        private void applyAuthMode(UserInfo user, OrderOptions result) {
            if (authMode == AuthMode.LOGIN) {
                if (result.isEnabled()) {
                    authMode = AuthMode.SIGNUP;
                } else {
                    authMode = AuthMode.LOGIN;
                }
            }
            user.setAuthMode(authMode);
        }

        @Override
        public void onError(Response response) {
            callback.onUserLoggedInError(response.getError());
        }

        /**
         * Applies the server's answer to user and to everything tied to the session: credentials,
         * table topic, profile, avatar, addresses, favourites, push registration and tracking.
         * saveUser runs after applyProfile so that the default address id mapped there is stored.
         */
        private void applyLoginResult(UserInfo user, OrderOptions result) {
            if (authMode == AuthMode.SIGNUP && result.isEnabled()) {
                // For a new account the email comes from the profile in the result, so getRule
                // must not be null here.
                user.setNewAccount(result.isEnabled());
                user.setEmail(result.getRule().getEmail());
            }
            String serverUsername = result.getKey();
            String accessToken = result.getLabel();
            // An empty username or token keeps the existing value.
            if (serverUsername != null && serverUsername.length() > 0) {
                user.setServerUsername(serverUsername);
            }
            if (accessToken != null && accessToken.length() > 0) {
                user.setServerAccessToken(accessToken);
            }
            Order2 table = getHost().getCurrentTable();
            if (table != null) {
                TableInfo tableInfo = table.getTableInfo();
                // A table with participants has its topic stored through the table service; both
                // outcomes are ignored.
                if (tableInfo != null && tableInfo.getParticipantCount() != 0) {
                    getHost().getTableService().storeTableTopic(getHost().getCurrentRestaurant(), table, new TableManager.StoredTableCallback() {
                        @Override
                        public void onStoredTableTopicError(ApiException error) {}

                        @Override
                        public void onStoredTableTopicSuccess() {}
                    });
                }
            }
            ProfileData profile = result.getRule();
            user.setLoginProvider(provider);
            if (profile != null) {
                user.setFirstName(profile.getFirstName());
                user.setLastName(profile.getLastName());
                user.setEmail(profile.getEmail() != null ? profile.getEmail() : "");
                user.setAvatarId(profile.getAvatarId());
                user.setNotifByEmail(profile.isNotifByEmail());
                user.setEmailValidated(profile.isEmailValidated());
                // a phone validated only on this device is sent to the server
                if (!profile.isPhoneValidated() && user.isPhoneValidated()) {
                    savePhoneOnServer(user.getPhoneNo(), user.getIntPhoneNo(), user.isPhoneValidated(), user);
                } else {
                    // Otherwise the server's phone fields replace the local ones, even when they
                    // are empty.
                    user.setPhoneNo(profile.getPhoneNo());
                    user.setIntPhoneNo(profile.getIntPhoneNo());
                    user.setPhoneValidated(profile.isPhoneValidated());
                }
            }
            // For Facebook logins the profile picture is requested from the Graph API. redirect
            // false makes the response JSON carry data.url instead of the image, and the picture
            // is requested at screen width.
            if (provider == LoginProvider.FACEBOOK && AccessToken.getCurrentAccessToken() != null) {
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        "/" + AccessToken.getCurrentAccessToken().getUserId() + "/picture", null, HttpMethod.GET,
                        new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            try {
                                final String pictureUrl = response.getJSONObject().getJSONObject("data").getString("url");
                                // The download runs on an AsyncTask, and the cropped bitmap is
                                // saved in onPostExecute. A failed download leaves bitmap null,
                                // and nothing is saved.
                                new AsyncTask<Void, Void, Bitmap>() {
                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        Bitmap bitmap = null;
                                        try {
                                            URLConnection connection = new URL(pictureUrl).openConnection();
                                            connection.setUseCaches(true);
                                            connection.connect();
                                            InputStream inputStream = connection.getInputStream();
                                            BufferedInputStream stream = new BufferedInputStream(inputStream);
                                            bitmap = BitmapFactory.decodeStream(stream);
                                            stream.close();
                                            inputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        return bitmap;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap bitmap) {
                                        if (bitmap != null) {
                                            PhotoEditor.saveCroppedBitmap(bitmap,
                                                    CoreManager.getInstance().getApplication());
                                        }
                                    }
                                }.execute();
                            } catch (Exception e) {
                                // Any failure reading data.url is caught here, and no picture is
                                // loaded.
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putString("redirect", "false");
                bundle.putString("width", String.valueOf(CoreUtils.getScreenWidth()));
                request.setParameters(bundle);
                request.executeAsync();
            }
            CoreUtils.logDebug(TAG, "User profile: " + profile);
            if (profile != null) {
                applyProfile(user, profile);
            }
            getHost().getSessionState().put("alreadyLoggedIn", true);
            // saveUser persists the user and notifies listeners with the updated data.
            saveUser(user);
            // the device's token is registered again, for this diner
            if (user.isPushConfirmation()) {
                // The stored id is removed first; registerDevice stores it again on success.
                CoreManager.removePref("registration_id");
                registerDevice();
            }
            // The constant that login requests send as deviceVersion is stored after a login.
            CoreManager.putStringPref("deviceVersion", "0001");
            getHost().getRestaurantService().setCurrentOrder(user);
            // updateDinerOnTable reports whether the user had selections, which is kept in session
            // state as UserLoggedInWithSelections.
            boolean hasSelections = getHost().getRestaurantService().updateDinerOnTable();
            getHost().getSessionState().put("UserLoggedInWithSelections", hasSelections);
            // The event is labelled Facebook only for that provider; every other provider counts
            // as Normal.
            LoginEvent event = new LoginEvent(provider
                    == LoginProvider.FACEBOOK ? "Facebook" : "Normal");
            Analytics.getInstance().trackLogin(event, user.getUserId(), authMode, user.getDeviceId());
            AppboyHelper.registerUser(CoreManager.getInstance().getApplication(), getCurrentUser(), true);
            AnalyticsInitializer.identifyUser(getCurrentUser());
            // Social and other logins map to separate provider events, each split by SIGNUP versus
            // LOGIN.
            if (currentUser.isSocialLogin()) {
                if (authMode == AuthMode.SIGNUP) {
                    AnalyticsTracker.getInstance()
                            .trackProviderEventWithValue(ProviderEvent.SIGN_UP_SOCIAL, getCurrentUser().getUserId());
                } else {
                    AnalyticsTracker.getInstance()
                            .trackProviderEventWithValue(ProviderEvent.LOGIN_SOCIAL, getCurrentUser().getUserId());
                }
            } else if (authMode == AuthMode.SIGNUP) {
                AnalyticsTracker.getInstance()
                        .trackProviderEventWithValue(ProviderEvent.SIGN_UP, getCurrentUser().getUserId());
            } else {
                AnalyticsTracker.getInstance()
                        .trackProviderEventWithValue(ProviderEvent.LOGIN, getCurrentUser().getUserId());
            }
            // FINISH_SIGNUP is logged for every signup, social or not.
            if (authMode == AuthMode.SIGNUP) {
                AppboyHelper.logEvent(CustomEvent.FINISH_SIGNUP);
            }
            // PROFILE_UPDATE fires last, after the local state is saved, while the Facebook
            // picture may still be loading.
            getHost().getSignalSource().fire(EventType.PROFILE_UPDATE);
        }
    }
}
