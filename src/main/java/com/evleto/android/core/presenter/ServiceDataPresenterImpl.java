/*
 * Loads the app's service data at start and keeps related user state in step with it. onStart sets
 * the host's enabled state from the login status and then takes one of three paths: migrate an
 * incomplete merchant account, create a guest user when the lowest flag bit is set, or go straight
 * on. Each path ends by loading service data and reporting the device version. getServiceData
 * shares one pending task among callers. Its success handler updates the host's restaurant
 * language, menu locale, cart and saved profile before it resolves. The device version is stored
 * in a string preference once the server confirms it.
 */
package com.evleto.android.core.presenter;

import android.text.TextUtils;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.adapters.AccountAdapter;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.SettingsParser;
import com.evleto.android.core.data.MenuSection;
import com.evleto.android.core.data.OrderDetails2;
import com.evleto.android.core.model.AdCampaign;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.NotificationType;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.login.AuthMode;
import com.evleto.android.core.ui.login.LoginProvider;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsUser;

public class ServiceDataPresenterImpl extends AbstractSignalSource implements ServiceDataPresenter {

    private AdCampaign settingsStore;

    /**
     * Pending service data request; it is non-null while a fetch runs or after a fetch failed, and
     * null once a fetch succeeds or the presenter stops.
     */
    private bolts.Task<OrderDetails2> serviceDataTask;

    public ServiceDataPresenterImpl(CheckoutScreen host) {
        super(host);
        settingsStore = null;
        serviceDataTask = null;
    }

    @Override
    public void onStart() {
        if (getHost().isLoggedIn()) {
            getHost().setEnabled(true);
        }
        else {
            getHost().setEnabled(false);
        }
        // An account that exists but is not complete is migrated first; service data is loaded
        // after the migration task finishes, whatever its result.
        if (getHost().getCart().hasAccount() && !getHost().getCart().getAccount().isComplete()) {
            migrateMerchantUser(getHost().getCart().getAccount()).continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    getServiceData();
                    updateDeviceVersion();
                    return null;
                }
            });
        }
        else {
            final int flags = apiClient.getFlagsStates();
            // the lowest flag bit requests a login restore before the service data is loaded
            if ((flags & 1) != 0) {
                getHost().getTotals().createGuestUser(LoginProvider.EVLETO.name()).continueWith(new bolts.Continuation<Boolean, Object>() {
                    @Override
                    public Object then(bolts.Task<Boolean> task) {
                        getServiceData();
                        updateDeviceVersion();

                        // Only the lowest bit is cleared and the others are kept, so flags 5
                        // become 4; this runs after the guest user task finishes, whether or not
                        // that task succeeded.
                        final int restoredFlags = flags & ~1;

                        apiClient.setFlagsStates(restoredFlags);

                        return null;
                    }
                });
            }
            else {
                getServiceData();
                updateDeviceVersion();
            }
        }
    }

    @Override
    public void onStop() {
        // Dropping the task makes the next getServiceData call start a fresh request.
        serviceDataTask = null;
    }

    @Override
    public bolts.Task<OrderDetails2> getServiceData() {
        // A caller that arrives while a fetch is pending shares that fetch's task instead of
        // sending a second request.
        if (serviceDataTask == null) {
            serviceDataTask = fetchServiceData();
        }
        return serviceDataTask;
    }

    private bolts.Task<OrderDetails2> fetchServiceData() {
        final bolts.TaskCompletionSource<OrderDetails2> task = new bolts.TaskCompletionSource<>();

        RequestManager xProvider = null;
        xProvider = getHost().getAuthState();

        ServerRequest request = new ServerRequest("Misc", "getServiceData");
        // The request carries the app language, the stored cuisine catalog version and the review
        // tag index; the fallbacks in getCuisineTypes and getReviewTags apply when nothing is
        // stored.
        request.addParam("lang", CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        request.addParam("cuisineTypesVersion", String.valueOf(getCuisineTypes().getVersion()));
        request.addParam("reviewTagsVersion", String.valueOf(getReviewTags().getSelectedIndex()));

        UserInfo uInfo = getHost().getCart();
        // The principal is sent only when a cart user with a session token exists.
        if (uInfo != null && uInfo.getSessionToken() != null) {
            request.addParam("principal", uInfo.getSessionToken());
        }

        if (CoreManager.getInstance().hasRestaurantSelected()) {
            request.addParam("brandId", CoreManager.getInstance().getRestaurantId());
        }

        xProvider.send(request, new ResponseListener() {

            @Override
            public void onSuccess(Response response) {

                OrderDetails2 serviceData = (OrderDetails2) response.getData();
                // The restaurant and menu parts are passed to the delivery side only when present;
                // a reply without them does not touch the stored values.
                if (serviceData.getRestaurant() != null) {
                    getHost().getDelivery().setRestaurantLanguage(serviceData.getRestaurant());
                }
                if (serviceData.getMenu() != null) {
                    getHost().getDelivery().setMenuLocale(serviceData.getMenu());
                }

                // A true delivery flag is handled as lost credentials, and the cart is refreshed.
                if (serviceData.isDelivery()) {
                    CoreUtils.logDebug(logTag, "You do not have proper credentials anymore !!!");
                    getHost().refreshCart();
                }

                // The server's settings are saved only if the user did not specify them and no
                // last accessed location is known.
                if (serviceData.getSettings() != null && !serviceData.getSettings().isSpecifiedByUser() && !CoreManager.getInstance().hasLastAccessedLocation()) {
                    getHost().getTotals().saveUserWithProfile(serviceData.getSettings(), serviceData.getOptions());
                }

                Analytics.getInstance().update(serviceData.getStatus(), new AnalyticsUser(serviceData.getLabel(), getHost().getCart()));
                task.setResult(serviceData);
                // Clearing after success makes each later call fetch fresh data; on error the
                // field is kept, so the failed task is returned until onStop clears it.
                serviceDataTask = null;
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(logTag, response.getError().getDetail());
                task.setError(response.getError());
            }
        }, new SettingsParser(), getHost().getPresenterHandle());

        return task.getTask();
    }

    /**
     * Marks the cart user's email as verified when its notification flags include the EMAIL code;
     * a null user or one already verified is left as is.
     */
    private void markEmailVerified() {
        UserInfo uInfo = getHost().getCart();
        if (uInfo == null) return;
        if (uInfo.isEmailVerified()) return;

        // mark as email is verified
        if ((uInfo.getNotificationFlags() & NotificationType.EMAIL.getCode()) != 0) {
            uInfo.setEmailVerified(true);
            getHost().getTotals().saveUserAndTrack(uInfo,true, 16);
        }
    }

    private void updateDeviceVersion() {
        final String deviceVersion = CoreManager.getStringPref("deviceVersion");
        final UserInfo uInfo = getHost().getCart();
        // A stored value of 0001 means the server already confirmed this version, so nothing is
        // sent.
        if (deviceVersion != null && "0001".equals(deviceVersion)) return;
        if (uInfo.getSessionToken() != null) {
            RequestManager xProvider = getHost().getAuthState();

            ServerRequest request = new ServerRequest("User", "updateDeviceVersion");
            request.addParam("version", "0001");
            request.addParam("deviceId", uInfo.getLogin());

            // The callback stores 0001 only on a true reply; a false reply or an error leaves the
            // preference unchanged, so the next start sends the request again.
            xProvider.send(request, new DeviceVersionCallback(), new BooleanAdapter(), getHost().getPresenterHandle());
            // Runs straight after the send, without waiting for the device version reply.
            markEmailVerified();
        }
    }

    /**
     * Migrates the merchant account for the selected restaurant and resolves to true only when the
     * server returns a complete user; every other outcome, errors included, resolves to false
     * rather than failing the task.
     */
    private bolts.Task<Boolean> migrateMerchantUser(final CartItem item) {
        final bolts.Task.TaskCompletionSource task = ((bolts.Task) null).create();

        RequestManager xProvider = null;
        xProvider = getHost().getAuthState();

        ServerRequest request = new ServerRequest("User", "migrateMerchantUser");
        request.addParam("rId", CoreManager.getInstance().getRestaurantId());
        request.addParam("password", item.getOwnerName());
        request.addParam("email", item.getOwnerId());
        // The old history id is the avatar URL or, when that is empty, the login with a D- prefix,
        // so login abc gives D-abc.
        request.addParam("oldHistoryId", TextUtils.isEmpty(getHost().getCart().getAvatarUrl()) ? String.format("D-%s",
                getHost().getCart().getLogin()) : getHost().getCart().getAvatarUrl());

        request.addParam("getAddr",String.valueOf(true));

        xProvider.send(request, new ResponseListener() {

            @Override
            public void onSuccess(Response response) {
                CartItem user = (CartItem) response.getData();
                boolean result = true;
                // Name, description and reference of the returned user are copied onto the
                // caller's item before it is handed on as a signup login.
                if (user != null && user.isComplete()) {
                    item.setName(user.getName());
                    item.setDescription(user.getDescription());
                    item.setReference(user.getReference());

                    getHost().getDelivery().handleAccountLogin(item, false, AuthMode.SIGNUP, false);
                }
                else {
                    // A missing or incomplete user is logged out through a cart refresh.
                    logoutUser();
                    result = false;
                }
                task.setResult(result);
            }

            @Override
            public void onError(Response response) {
                CoreUtils.logDebug(logTag, response.getError().getDetail());
                logoutUser();
                task.setResult(false);
            }
        }, new AccountAdapter());

        return task.getTask();
    }

    private void logoutUser() {
        getHost().refreshCart();
    }

    /**
     * Returns the stored cuisine catalog, or a new one with version -1 when none is stored, in
     * which case the request sends -1.
     */
    private CuisineCatalog getCuisineTypes() {
        CuisineCatalog result = getHost().getDelivery().getRestaurantLanguage();
        if (result == null) {
            result = new CuisineCatalog();
            result.setVersion(-1);
        }

        return result;
    }

    /**
     * Returns the stored menu locale, or a new section named with the app language string when
     * none is stored.
     */
    private MenuSection getReviewTags() {
        MenuSection result = getHost().getDelivery().getMenuLocale();
        if (result == null) {
            result = new MenuSection();
            result.setName(CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        }

        return result;
    }


    private static final String logTag = "c";

    /**
     * Listener for the device version request; it stores 0001 only on a true result and ignores
     * errors.
     */
    private static class DeviceVersionCallback implements ResponseListener {
        @Override
        public void onSuccess(Response response) {
            final boolean result = (Boolean) response.getData();
            if (result) {
                CoreManager.putStringPref("deviceVersion", "0001");
            }
        }

        @Override
        public void onError(Response response) { }
    }
}
