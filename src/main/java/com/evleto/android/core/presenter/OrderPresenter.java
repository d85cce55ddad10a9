/*
 * Sends the order-related server calls for a checkout screen: phone registration and validation,
 * checkout, confirm and unconfirm, authorise amounts, coupon checks and claims, discount
 * computation, order history, recent items and location capacity. Most methods read live state
 * through getHost(), such as the cart user, the primary restaurant, the table order and the
 * RequestManager. They fill a ServerRequest through the shared builders addCheckoutParams,
 * addOrderFields, addPaymentParams and buildSelectionsJson, then run it with a response parser.
 * Callback methods report through their callback; the others return a bolts Task that the
 * ResponseListener completes. Checkout keeps a timestamp and an in-progress flag to throttle
 * repeated submissions, and onStop releases the queue opened in the constructor.
 */
package com.evleto.android.core.presenter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.CardTransactionAdapter;
import com.evleto.android.core.adapters.CouponListAdapter;
import com.evleto.android.core.adapters.DoubleAdapter;
import com.evleto.android.core.adapters.DiscountsAdapter;
import com.evleto.android.core.adapters.JsonEncoder;
import com.evleto.android.core.adapters.LoadFactorParser;
import com.evleto.android.core.adapters.OrderParser;
import com.evleto.android.core.adapters.OrderSyncParser;
import com.evleto.android.core.adapters.PhoneValidationAdapter;
import com.evleto.android.core.adapters.PurchaseAdapter;
import com.evleto.android.core.adapters.SummaryAdapter;
import com.evleto.android.core.command.AddCoupon;
import com.evleto.android.core.command.RemoveCoupon;
import com.evleto.android.core.command.RemovePayment;
import com.evleto.android.core.command.UpdateSelection;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.data.OrderCharge;
import com.evleto.android.core.data.OrderDetails;
import com.evleto.android.core.data.OrderGroup;
import com.evleto.android.core.data.PriceInfo;
import com.evleto.android.core.data.RequestContext;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.format.NameFormatter;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Adjustment;
import com.evleto.android.core.model.Cart;
import com.evleto.android.core.model.DatedItem;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuOption;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartItem;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.storage.ApplicationStorage;
import com.evleto.android.core.storage.sqlite.WidgetHolder;
import com.evleto.android.core.utils.RestaurantChecks;
import com.evleto.android.core.utils.SettingsLoader;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.appboy.CustomEvent;
import com.evleto.android.core.utils.analytics.tracking.AnalyticsTracker;
import com.evleto.android.core.utils.analytics.tracking.OrderInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Holds no order data of its own beyond the checkout throttle state and the request queue.
 * Everything else is read from the host at the moment a request is built, so callers must have the
 * host's order, user and restaurant set up before calling.
 */
public class OrderPresenter extends AbstractSignalSource implements CheckoutService {

  private static final String TAG = "k";

  /**
   * Opened over the application's cache database when the presenter is created and released in
   * onStop.
   */
  private final WidgetHolder requestQueue;
  /**
   * Time in milliseconds when the last checkout request was sent. It starts at 0, so the first
   * checkout always passes the one-second gate: now minus 0 is far above 1000.
   */
  private long lastCheckoutTime;
  /**
   * Set just before a checkout request is sent and cleared in both listener callbacks.
   * checkoutWithFlags also clears it once it is more than 30 seconds old, so a reply that never
   * arrives cannot block checkout for good.
   */
  private boolean checkoutInProgress = false;

  /**
   * The host is handed to the superclass, and every later getHost() call here returns it.
   */
  public OrderPresenter(final CheckoutScreen host) {
    super(host);
    requestQueue = new WidgetHolder(ApplicationStorage.getInstance().getCacheDb());
  }

  @Override
  public void bindRegistrationCallback(final String phoneNo, final PhoneRegistrationCallback callback) {
    if (("221").equals(phoneNo.trim())) {
      callback.onPhoneRegistrationSuccess();
      return;
    }

    // The cart user supplies the diner login, and the primary restaurant supplies rId, which is
    // sent empty when there is no restaurant.
    final UserInfo userInfo = getHost().getCart();
    final Restaurant order = getHost().getPrimaryOrder();
    String carrierName = null;
    String countryCode = null;
    // The telephony service can be absent, and then carrier name and country code stay null and go
    // out as empty strings.
    final TelephonyManager telephonyManager = (TelephonyManager) CoreManager.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // phone type 4 is skipped like a device without a carrier
    if (telephonyManager != null && telephonyManager.getPhoneType() != 4) {
      carrierName = telephonyManager.getNetworkOperatorName();
      countryCode = telephonyManager.getNetworkCountryIso();
    }

    final RequestManager requestManager = getHost().getAuthState();
    ServerRequest request = new ServerRequest("Diner", "registerPhoneNo");
    request.addParam("rId", order != null ? order.getName() : "");
    request.addParam("dinerId", userInfo.getLogin());
    request.addParam("phoneNo", phoneNo);
    request.addParam("carrierName", carrierName == null ? "" : carrierName);
    request.addParam("countryCode", countryCode == null ? "" : countryCode);
    // shortCode is always sent as "true" by this call.
    request.addParam("shortCode", "true");
    // appId is the current restaurant id only while a restaurant is selected, otherwise empty.
    request.addParam("appId", CoreManager.getInstance().hasRestaurantSelected() ? CoreManager.getInstance().getRestaurantId() : "");

    // BooleanAdapter parses the reply, but the success handler ignores the parsed value and
    // reports success for any non-error reply.
    requestManager.execute(request, new ResponseListener() {
      @Override
      public void onSuccess(Response response) {
        callback.onPhoneRegistrationSuccess();
      }

      @Override
      public void onError(Response response) {
        // The toast message depends on the error type: ILLEGAL_DATA gives a message that includes
        // the entered number, ABUSE_ERROR gives its own message, and every other type gives a
        // generic one. The toast is shown before the error callback runs.
        ApiException error = response.getError();
        final Context context = CoreManager.getInstance().getApplication();
        Toast.makeText(context, error.getErrorType() == ErrorType.ILLEGAL_DATA ? context.getString(R.string.phone_mobile_validate_error2, phoneNo) :
                (error.getErrorType() == ErrorType.ABUSE_ERROR ? context.getString(R.string.phone_mobile_validate_error3) : context.getString(R.string.phone_mobile_validate_error1)), Toast.LENGTH_SHORT)
                .show();

        callback.onPhoneRegistrationError();
      }
    }, new BooleanAdapter());
  }

  @Override
  public void requestPhoneValidation(final String phoneNo, String code, final PhoneValidationCallback callback) {
    final UserInfo userInfo = getHost().getCart();
    getHost().getPrimaryOrder();

    final RequestManager requestManager = getHost().getAuthState();
    ServerRequest request = new ServerRequest("Diner", "validatePhoneNo");
    request.addParam("dinerId", userInfo.getLogin());
    request.addParam("phoneNo", phoneNo);
    request.addParam("inline", "true");
    request.addParam("code", code == null ? "" : code);

    requestManager.execute(request, new ResponseListener() {
      @Override
      public void onSuccess(Response response) {
        // PhoneValidationAdapter yields Properties. Both the local and the international number
        // from the reply are written back through getTotals().updatePhone before success is
        // reported.
        Properties dataSet = (Properties) response.getData();
        if (dataSet != null) {
          final String phone = dataSet.getProperty("phoneNo");
          final String intPhone = dataSet.getProperty("intPhoneNo");

          getHost().getTotals().updatePhone(phone, intPhone, true, true);
          callback.onPhoneValidationSuccess();
        } else {
          // An empty reply is treated as a failure with a null error, so PhoneValidationCallback
          // implementations must accept null.
          callback.onPhoneValidationError(null);
        }
      }

      @Override
      public void onError(Response response) {
        ApiException error = response.getError();
        callback.onPhoneValidationError(error);
      }
    }, new PhoneValidationAdapter());
  }

  /**
   * Sends the checkout for the snapshot chosen by saveTable and reports the outcome through the
   * callback. The call returns without any callback when the snapshot has no items, when less than
   * 1000 ms have passed since the last send, or when a checkout is still pending. For example, a
   * send at t=0 that never replies blocks a call at t=20000, but at t=31000 the gap exceeds 30000,
   * so the flag is cleared and the new request goes out.
   */
  public void checkoutWithFlags(final OrderDetails paymentInfo, boolean saveTable, final CheckoutCallback callback) {
    long now = System.currentTimeMillis();
    // a checkout that has been pending for more than 30 seconds no longer blocks a new one
    if (checkoutInProgress && now - lastCheckoutTime > 30000) {
      checkoutInProgress = false;
    }

    if (!paymentInfo.getSnapshot(saveTable).hasItemsByKey() || now - lastCheckoutTime < 1000 || checkoutInProgress) {
      Log.d("checkout", "empty order");
      return;
    }

    // These values are captured before sending because the listener reads them after the
    // asynchronous reply arrives, when host state may have changed.
    final Order2 order = paymentInfo.getStore();
    final Cart cart = paymentInfo.getSnapshot(saveTable);
    final Restaurant selectedOrder = getHost().getPrimaryOrder();
    final Order2 accountOrder = getHost().getPaymentMethod();
    final UserInfo userInfo = getHost().getCart();
    final List<OrderCharge> donations = paymentInfo.getPayments();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "checkout");
    // Fills the full checkout parameter set. The generated order id it returns is not used here.
    addCheckoutParams(request, paymentInfo, saveTable, false);

    // Takes the first coupon of the table order's primary seat, or null when there is none. It is
    // used only for analytics and to choose whether the coupon event is tracked.
    final Order3 coupon;
    if (accountOrder != null && accountOrder.getPrimarySeat() != null && accountOrder.getPrimarySeat().getOrders() != null &&
            !accountOrder.getPrimarySeat().getOrders().isEmpty()) {
      coupon = accountOrder.getPrimarySeat().getOrders().get(0);
    } else {
      coupon = null;
    }

    // The analytics record is built before sending. Its amount is paymentInfo.getLatitude(), the
    // same value addCheckoutParams sends as selPrice.
    final OrderInfo orderInfo = new OrderInfo(selectedOrder != null ? selectedOrder.getSelectedProduct() : null,
                                              selectedOrder != null ? selectedOrder.getProductNames(getHost().getDelivery().getRestaurantLanguage()) : null,
                                              userInfo.isLoggedIn() ? userInfo.getDisplayName() : null,
                                              coupon, accountOrder != null ? accountOrder.getDiscount() : null, accountOrder != null && accountOrder.isSeated(), paymentInfo.getLatitude(), paymentInfo.getCard() != null);

    // Both throttle fields are set right before execution, so the 1-second and 30-second windows
    // are measured from the moment of sending.
    lastCheckoutTime = System.currentTimeMillis();
    checkoutInProgress = true;
    requestManager.executeWithCallback(request, new ResponseListener() {
      @Override
      public void onSuccess(Response response) {
        // PurchaseAdapter yields a data.Product. A null or invalid result goes to onCheckoutError
        // with a null error instead of the success path.
        final com.evleto.android.core.data.Product card = (com.evleto.android.core.data.Product) response.getData();
        if (card != null && card.isValid()) {
          // The bundle for the SEND_ORDER event carries the selection price, the number of seats
          // on the table order (1 when there is no table order) and the restaurant name, or empty
          // when there is no restaurant.
          final Bundle data = new Bundle();
          data.putDouble("value", paymentInfo.getLatitude());
          data.putInt("order_people_count", accountOrder != null ? accountOrder.getAllSeats().size() : 1);
          data.putString("restaurant_id", selectedOrder != null ? selectedOrder.getName() : "");

          orderInfo.setSession(card);
          AppboyHelper.onCheckout(paymentInfo, userInfo, card.getName());
          com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.getInstance().trackEvent(com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.AnalyticsEvent.SEND_ORDER, data);
          AnalyticsTracker.getInstance().trackOrderStart(orderInfo);

          // The coupon event and the pickup events are tracked with a flag that is true when the
          // server classed the request as ACQUISITION.
          if (coupon != null) {
            AnalyticsTracker.getInstance().trackOrderEventWithFlag(orderInfo, card.getContext().getType() == RequestContext.RequestType.ACQUISITION);
          }
          if (accountOrder.getDiscount() == OrderType.PICKUP) {
            AnalyticsTracker.getInstance().trackOrderStartWithFlag(orderInfo, card.getContext().getType() == RequestContext.RequestType.ACQUISITION);
            if (card.getContext().getType() == RequestContext.RequestType.ACQUISITION) {
              AnalyticsTracker.getInstance().trackCheckout(orderInfo);
            }
          }

          // The store order takes the id returned by the server as its version, which
          // addCheckoutParams later sends as checkoutVersion.
          order.setVersion(card.getId());
          accountOrder.setVersion(card.getId());
          accountOrder.setVersion(new Date().getTime());

          // The table order is persisted only after its version fields are updated, so the stored
          // copy carries the new values.
          getHost().getPayment().persistTable(accountOrder);

          // The checkout timestamp is copied from the server reply into paymentInfo.
          paymentInfo.setTimestamp(card.getTimestamp());

          // the sent selections are now locked and the diners' transient state is cleared
          for (UserAccount userAccount : cart.getItems()) {
            userAccount.invalidateCache();
            userAccount.setNote("");
            userAccount.setCoupon((Payment) null);
            userAccount.setOrders(new ArrayList<Order3>());

            // Lines are locked in two places, the sent snapshot and the matching seat of the table
            // order found by diner id, so both copies show the lines as already ordered.
            List<OrderLine> cartItems = cart.getItemsByKey(userAccount);
            if (cartItems != null) {
              for (OrderLine line : cartItems) {
                line.setLocked(true);
              }
            }
            UserAccount seat = accountOrder.findSeatByName(userAccount.getId());
            if (seat != null && seat.getCartItems() != null) {
              for (OrderLine line : seat.getCartItems().values()) {
                line.setLocked(true);
              }
            }
          }

          // The account's count is set to paymentInfo.getCount(), the same value sent to the
          // server as points.
          if (userInfo.hasAccount()) {
            userInfo.getAccount().setCount(paymentInfo.getCount());
          }

          // A logged-out user who gets a code back keeps it as a pending token, and the user is
          // saved so the token survives.
          if (userInfo.isLoggedOut() && card.getCode() != null) {
            userInfo.setPendingToken(card.getCode());
            getHost().getTotals().saveUser(userInfo);
          }

          // The table topic is reset for the primary restaurant before the caller is told about
          // success.
          getHost().getPayment().resetTableTopic(selectedOrder);

          // Success carries the returned name. The transaction event, acquisition events and
          // donation event are sent after the callback returns.
          callback.onCheckoutSuccess(card.getName());

          com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.getInstance().dispatchEvent(com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.AnalyticsEvent.DHH_TRANSACTION, card.getContext().getExtras());

          if (card.getContext().getType() == RequestContext.RequestType.ACQUISITION) {
            AppboyHelper.logEvent(CustomEvent.REAL_ACQUISITION);
            AnalyticsTracker.getInstance().trackOrderEvent(orderInfo);
          }
          // Donation analytics are sent only when paymentInfo has charges. The campaign id and
          // amount come from the OrderCharge helpers over that list.
          if (donations != null && !donations.isEmpty()) {
            Analytics.getInstance().track(AnalyticsEvent.STM_SEND_DONATION, EventCategory.CUSTOM,
                    new EventParams().put("Campaign Id", String.valueOf(OrderCharge.findDonation(donations).getId()))
                            .put("Amount", String.valueOf(OrderCharge.findDonationAmount(donations))));
          }
        } else {
          callback.onCheckoutError(null);
        }
        // Clears the in-progress flag on both the valid and the invalid reply paths.
        checkoutInProgress = false;
      }

      @Override
      public void onError(Response response) {
        // The error passed on is null when the response or its error is null. The failure
        // analytics event is sent only when an error object exists.
        callback.onCheckoutError(response != null ? response.getError() : null);

        if (response != null && response.getError() != null) {
          com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.getInstance().dispatchEvent(com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.AnalyticsEvent.DHH_TRANSACTION_FAILED, response.getError().getAnalytics());
        }
        // Clears the in-progress flag so the next checkout is limited only by the one-second gate.
        checkoutInProgress = false;
      }
    }, new PurchaseAdapter(), getHost().getConnectionChecker());
  }

  /**
   * Adds the fields shared by the confirm and diner authorise-amount requests. It uses the
   * saved-table snapshot, and the area provider's items and promotions become the discount lists.
   * The primary restaurant, its selected product and the host's table order are all dereferenced
   * directly, so they must be set.
   */
  private void addOrderFields(ServerRequest request, OrderDetails paymentInfo) {
    final Restaurant order = getHost().getPrimaryOrder();
    final Order2 accountOrder = getHost().getPaymentMethod();
    final Cart cart = paymentInfo.getSnapshot(true);
    final CartController cartFor = getHost().getPayment().getAreaProvider(paymentInfo.getStore());
    final String selectionsJson = buildSelectionsJson(cart, cartFor.getItems(), cartFor.getPromotions(), false);

    request.addParam("lang", CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang));
    request.addParam("rId", order.getName());
    request.addParam("lId", order.getSelectedProduct().getId());
    request.addParam("topicId", accountOrder.getMainItem().getTransactionId());
    request.addParam("tablePointer", accountOrder.getNote());
    request.addParam("orderType", String.valueOf(accountOrder.getDiscount().getValue()));
    request.addParam("selections", selectionsJson);
    // Coordinates are sent only when both values are above zero. For latitude 40.7 and longitude
    // -74.0 the longitude test fails, so neither lat nor lng is added.
    if (accountOrder.getLatitude() > 0 && accountOrder.getLongitude() > 0) {
      request.addParam("lat", String.valueOf(accountOrder.getLatitude()));
      request.addParam("lng", String.valueOf(accountOrder.getLongitude()));
    }
    request.addParam("optimiseDeliveryFee", "true");
    // The 3-D Secure pair is added only when both footer and title are non-empty; one alone adds
    // nothing.
    if (!TextUtils.isEmpty(paymentInfo.getFooter()) && !TextUtils.isEmpty(paymentInfo.getTitle())) {
      request.addParam("payment3dsDataMD", paymentInfo.getFooter());
      request.addParam("payment3dsDataPaRes", paymentInfo.getTitle());
    }
  }

  /**
   * Fills the full checkout parameter set used by checkout, checkout authorise amount, coupon
   * check and location capacity. It returns the order id it generated. setVerified is passed to
   * buildSelectionsJson, where it puts a placeholder diner first. When paymentInfo has no store
   * order, no area provider is looked up, so the discount arrays come out empty, and topicId,
   * checkoutVersion and orderType are sent empty.
   */
  private String addCheckoutParams(ServerRequest request, OrderDetails paymentInfo, boolean saveTable, boolean setVerified) {
    final Order2 order = paymentInfo.getStore();
    final Cart cart = paymentInfo.getSnapshot(saveTable);
    final CartController cartFor = order != null ? getHost().getPayment().getAreaProvider(order) : null;
    final String selectionsJson = buildSelectionsJson(cart, cartFor != null ? cartFor.getItems() : null, cartFor != null ? cartFor.getPromotions() : null, setVerified);
    final String languagePack = buildTranslations(paymentInfo);
    final String dinerTransJson = buildDinerTransJson(cart);
    // The three prices come from paymentInfo's latitude, longitude and radius and are sent as
    // selPrice, deliveryFee and packFee.
    final double selectionPrice = paymentInfo.getLatitude();
    final double deliveryPrice = paymentInfo.getLongitude();
    final double stashPrice = paymentInfo.getRadius();
    // A new random UUID is made on each call, so two requests built from the same paymentInfo
    // carry different oId values.
    final String orderId = UUID.randomUUID().toString();
    final UserInfo userInfo = getHost().getCart();
    final String languageCode = getHost().getTranslator().getMenuLanguage();
    final String countryCode = getHost().getTranslator().getTranslatedLanguage();
    // Translation is flagged only when both the menu language and the translated language are
    // non-empty.
    final boolean useTranslation = !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(languageCode);
    int selectedIndex = -1;

    Address3 address = paymentInfo.getAddress();
    request.addParam("appName", SettingsLoader.getAppConfig().getAppName());
    request.addParam("oId", orderId);
    request.addParam("firstName", userInfo.getCode());
    request.addParam("lastName", userInfo.getDescription());
    request.addParam("phoneNo", userInfo.getPhone() != null ? userInfo.getPhone() : "");
    request.addParam("intPhoneNo", userInfo.getAddress() != null ? userInfo.getAddress() : "");
    request.addParam("phoneNoValid", String.valueOf(userInfo.isMarketingOptIn()));
    // The primary restaurant is dereferenced here, so it must be set even though other parts of
    // this builder accept a missing store order.
    request.addParam("rId", getHost().getPrimaryOrder().getName());
    request.addParam("phoneId", getHost().getCart().getLogin());
    request.addParam("email", userInfo.getCompany() != null ? userInfo.getCompany() : "");
    request.addParam("confMth", String.valueOf(userInfo.getFlags()));
    request.addParam("delAreaId", paymentInfo.getRegion() != null ? paymentInfo.getRegion().getName() : "");
    // paymentInfo.getPrimary() must be non-null. Its id is sent under both locationId and
    // locationKey.
    request.addParam("locationId", paymentInfo.getPrimary().getId());
    request.addParam("locationKey", paymentInfo.getPrimary().getId());
    request.addParam("qrCode", paymentInfo.getLabel());
    // Address fields are sent only when paymentInfo carries an address; otherwise none of the
    // address keys appear.
    if (address != null) {
      request.addParam("addressId", String.valueOf(address.getLatitudeBits()));
      request.addParam("addressStreet", address.getStreet());
      request.addParam("addressStreetNo", address.getCity());
      request.addParam("addressBusiness", address.getContactName());
      request.addParam("addressApartment", address.getLabel());
      request.addParam("addressFloor", address.getInstructions());
      request.addParam("addressOther", address.getPhoneNumber());
      request.addParam("addressCity", address.getState());
      request.addParam("addressState", address.getZip());
      request.addParam("addressZip", address.getCountry());
      request.addParam("addressCountry", address.getUnit());
      // the position pinned on the map, else the address's own
      request.addParam("addressLatitude", String.valueOf(address.hasCoordinates() ? address.getAccuracy() : address.getLatitude()));
      request.addParam("addressLongitude", String.valueOf(address.hasCoordinates() ? address.getAltitude() : address.getLongitude()));
      // The original coordinates are always the address's own, so the server receives both the
      // pinned and the stored position.
      request.addParam("addressOriginalLatitude", String.valueOf(address.getLatitude()));
      request.addParam("addressOriginalLongitude", String.valueOf(address.getLongitude()));
      request.addParam("addressFlags", String.valueOf(address.getType()));
      // Hotel ids are added only when the address has notes and the tracker currently holds a
      // hotel.
      if (address.hasNotes() && getHost().getTracker().getHotel() != null) {
        request.addParam("hotelId", getHost().getTracker().getHotel().getId());
        request.addParam("hotelLocationId", getHost().getTracker().getHotel().getLocation().getId());
      }
    }
    // orderTimeId is the schedule's time in milliseconds, or empty when no schedule is set.
    request.addParam("orderTimeId", paymentInfo.getSchedule() != null ? String.valueOf(paymentInfo.getSchedule().getTimeMillis()) : "");
    request.addParam("lang", CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang));
    // hasPosReq is sent only when the flag is set, as "1" for true and "0" for false.
    if (paymentInfo.getFlag() != null) {
      request.addParam("hasPosReq", paymentInfo.getFlag() ? "1" : "0");
    }

    // position of the chosen location within the restaurant's locations, -1 if not found
    if (paymentInfo.getDestination() != null && paymentInfo.getRestaurant() != null) {
      int index = 0;
      // With products whose ids are A, B and C and a destination with id B, the loop stops with
      // selectedIndex 1. An id that never matches leaves it at -1.
      for (Product store : paymentInfo.getRestaurant().getProducts()) {
        if (store.getId().equals(paymentInfo.getDestination().getId())) {
          selectedIndex = index;
          break;
        }
        index++;
      }
    }

    request.addParam("locationPosition", String.valueOf(selectedIndex));
    // localDate is the device clock in milliseconds when the request is built, not when it is
    // sent.
    request.addParam("localDate", String.valueOf(System.currentTimeMillis()));
    request.addParam("selections", selectionsJson);
    request.addParam("topicId", order != null ? order.getMainItem().getTransactionId() : "");
    request.addParam("selPrice", String.valueOf(selectionPrice));
    request.addParam("deliveryFee", String.valueOf(deliveryPrice));
    request.addParam("packFee", String.valueOf(stashPrice));
    request.addParam("checkoutVersion", order != null ? String.valueOf(order.getVersion()) : "");
    request.addParam("points", String.valueOf(paymentInfo.getCount()));
    request.addParam("specialInstr", paymentInfo.getInstructions() != null ? paymentInfo.getInstructions() : "");

    // userId is empty when the user has no account.
    final String userId = userInfo.hasAccount() ? userInfo.getAccount().getId() : null;
    request.addParam("userId", userId != null ? userId : "");
    request.addParam("tableNo", paymentInfo.getCode() != null ? paymentInfo.getCode() : "");
    request.addParam("tablePointer", paymentInfo.getNote() != null ? paymentInfo.getNote() : "");
    request.addParam("languagePack", languagePack);

    addPaymentParams(request, paymentInfo);

    // dinerTrans is sent only when at least one diner has a coupon, because the builder returns an
    // empty string otherwise.
    if (!TextUtils.isEmpty(dinerTransJson)) {
      request.addParam("dinerTrans", dinerTransJson);
    }
    // translatedLang goes out only when useTranslation is true and is the English name of the
    // translated language.
    request.addParam("useTranslation", String.valueOf(useTranslation));
    if (useTranslation) {
      request.addParam("translatedLang", LocaleUtils.getEnglishLanguageName(countryCode));
    }
    request.addParam("payForOwnSelectionsOnly", String.valueOf(paymentInfo.isVisible()));
    request.addParam("orderType", String.valueOf(order != null ? order.getDiscount().getValue() : ""));

    // toPayments returns null for a null list. otherPayments is added only when paymentInfo has at
    // least one charge.
    List<Adjustment> payments = toPayments(paymentInfo.getPayments());

    if (paymentInfo.getPayments() != null && !paymentInfo.getPayments().isEmpty()) {
      request.addParam("otherPayments", buildOtherPaymentsJson(payments));
    }
    request.addParam("hasOrderTracking", String.valueOf(RestaurantChecks.hasOrderTracking()));
    return orderId;
  }

  /**
   * Adds the card, terms and browser fields. When a card is present, its token is always sent, and
   * a non-empty nonce is sent in place of the security code. For example, a card with nonce "n"
   * and code "123" sends only cardNonce; with an empty nonce it sends securityCode.
   */
  private void addPaymentParams(ServerRequest request, OrderDetails paymentInfo) {
    if (paymentInfo.getCard() != null) {
      request.addParam("cardToken", paymentInfo.getCard().getCardToken());

      if (!TextUtils.isEmpty(paymentInfo.getCard().getCardNonce())) {
        request.addParam("cardNonce", paymentInfo.getCard().getCardNonce());
      } else if (paymentInfo.getCard().getSecurityCode() != null) {
        request.addParam("securityCode", paymentInfo.getCard().getSecurityCode());
      }
    }

    if (paymentInfo.getTermsVersion() != null) {
      request.addParam("termsVersion", paymentInfo.getTermsVersion());
    }

    // termsAccepted mirrors paymentInfo.isActive(). couponPerDiner is always "true" here.
    request.addParam("termsAccepted", String.valueOf(paymentInfo.isActive()));
    request.addParam("couponPerDiner", "true");

    if (paymentInfo.isPaid()) {
      request.addParam("shouldUpdatePaymentMethod", "true");
    }

    // extraAuth needs both the enabled flag and a card; the flag alone adds nothing.
    if (paymentInfo.isEnabled() && paymentInfo.getCard() != null) {
      request.addParam("extraAuth", "true");
    }

    String userAgent = "";
    // From API 17 the WebView default user agent is used. Older devices read the http.agent system
    // property, and the value stays empty if that read throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      userAgent = WebSettings.getDefaultUserAgent(CoreManager.getInstance().getApplication());
    } else {
      try {
        userAgent = System.getProperty("http.agent");
      } catch (Exception ignored) {
      }
    }
    request.addParam("pspBrowserUserAgent", userAgent);

    // 3-D Secure authentication data
    if (!TextUtils.isEmpty(paymentInfo.getFooter()) && !TextUtils.isEmpty(paymentInfo.getTitle())) {
      request.addParam("payment3dsDataMD", paymentInfo.getFooter());
      request.addParam("payment3dsDataPaRes", paymentInfo.getTitle());
    }
  }

  /**
   * Collects display texts for the unsaved snapshot and returns them as JSON. For each line it
   * adds the menu item's name under its key and the description under the MenuItem2 key format.
   * For each selected modifier group it adds the group's resolved name and the resolved names of
   * the chosen options, keyed by the group key and option id. Empty texts are skipped, so a line
   * with no name adds no key for it.
   */
  private String buildTranslations(OrderDetails paymentInfo) {
    final DisplayContext displayContext = new DisplayContext();
    final Cart cart = paymentInfo.getSnapshot(false);

    for (UserAccount user : cart.getItems()) {
      List<OrderLine> items = cart.getItemsByKey(user);
      if (items == null) {
        continue;
      }
      for (OrderLine item : items) {
        final MenuItem2 menuItem = item.getMenuItem();
        String name = menuItem.getName();
        String desc = menuItem.getDescription();
        if (!TextUtils.isEmpty(name)) {
          displayContext.put(menuItem.getKey(), name);
        }
        if (!TextUtils.isEmpty(desc)) {
          displayContext.put(String.format(MenuItem2.keyFormat, menuItem.getKey()), desc);
        }
        if (item.hasSelections() && item.getSelections() != null) {
          for (ItemRef ref : item.getSelections().keySet()) {
            Selection selection = item.getSelections().get(ref);
            if (selection != null) {
              // A selection whose reference has no modifier group contributes nothing.
              ModifierGroup group = selection.getRef().getItem();
              if (group == null) {
                continue;
              }
              String optionTitle = TranslationResolver.getInstance().getName(group);

              if (!TextUtils.isEmpty(optionTitle)) {
                displayContext.put(group.getKey(), optionTitle);
              }

              for (MenuOption option : group.getChoices()) {
                // Only options the diner actually chose are added; other choices in the group are
                // ignored.
                if (selection.containsChoice(option)) {
                  String optionName = TranslationResolver.getInstance().getOptionName(group, option);
                  if (!TextUtils.isEmpty(optionName)) {
                    displayContext.put(String.format(TranslationResolver.keyFormat, group.getKey(), option.getId()), optionName);
                  }
                }
              }
            }
          }
        }
      }
    }
    JsonEncoder jsonEncoder = new JsonEncoder();
    return jsonEncoder.toJson(displayContext);
  }

  @Override
  public void bindCheckoutCallback(final OrderDetails paymentInfo, final CheckoutCallback callback) {
    checkoutWithFlags(paymentInfo, false, callback);
  }

  @Override
  public bolts.Task<Payment> fetchItem(final OrderDetails paymentInfo, bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    final Order2 order = paymentInfo.getStore();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "confirm");
    addOrderFields(request, paymentInfo);
    addPaymentParams(request, paymentInfo);

    request.addParam("addToTopic", "true");
    // topicId and topicSession are taken from the store order's main item, and each is added only
    // when non-empty.
    if (order != null && order.getMainItem() != null) {
      if (!TextUtils.isEmpty(order.getMainItem().getTransactionId())) {
        request.addParam("topicId", order.getMainItem().getTransactionId());
      }
      if (!TextUtils.isEmpty(order.getMainItem().getUuid())) {
        request.addParam("topicSession", order.getMainItem().getUuid());
      }
    }

    requestManager.executeWithCallback(request, new ResponseListener() {
      @Override
      public void onSuccess(Response response) {
        completion.setResult((Payment) response.getData());
      }

      @Override
      public void onError(Response response) {
        completion.setError(response != null ? response.getError() : null);
      }
    }, new CardTransactionAdapter(), getHost().getConnectionChecker());

    return completion.getTask();
  }

  @Override
  public bolts.Task<Payment> confirmReservation(final Payment paymentMethod, final UserAccount account, final Order2 accountOrder,
                                         bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    final Restaurant order = getHost().getPrimaryOrder();
    final Order2 selectedOrder = getHost().getPaymentMethod();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "unconfirm");
    request.addParam("rId", order.getName());
    request.addParam("lId", order.getSelectedProduct().getId());

    request.addParam("tablePointer", accountOrder != null ? accountOrder.getNote() : "");
    // tranId is added only when a payment is given.
    if (paymentMethod != null) {
      request.addParam("tranId", paymentMethod.getId());
    }

    request.addParam("addToTopic", "true");
    if (accountOrder != null && accountOrder.getMainItem() != null) {
      if (!TextUtils.isEmpty(accountOrder.getMainItem().getTransactionId())) {
        request.addParam("topicId", accountOrder.getMainItem().getTransactionId());
      }
      if (!TextUtils.isEmpty(accountOrder.getMainItem().getUuid())) {
        request.addParam("topicSession", accountOrder.getMainItem().getUuid());
      }
    }

    request.addParam("dinerId", account.getId());

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           // selectedOrder was read from the host at call time, so
                                           // the diner is removed from that order even if the host
                                           // has since switched orders.
                                           getHost().getPayment().removeDiner(selectedOrder, account);
                                           completion.setResult(null);
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setResult(response != null ? response.getError() : null);
                                         }
                                       }, new BaseResponseParser() {
                                         @Override
                                         protected Object readModel(com.google.gson.stream.JsonReader reader) throws java.io.IOException {
                                           reader.skipValue();
                                           return null;
                                         }
                                       }, getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public bolts.Task<Double> getTotal(final OrderDetails paymentInfo, bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "getDinerAuthoriseAmount");
    addOrderFields(request, paymentInfo);
    request.addParam("optimiseDeliveryFee", "true");

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           completion.setResult((Double) response.getData());
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response != null ? response.getError() : null);
                                         }
                                       }, new DoubleAdapter(), getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public bolts.Task<PriceInfo> getCartSummary(final OrderDetails paymentInfo, bolts.CancellationToken cancellationToken) {
    final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource<>();
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "getCheckoutAuthoriseAmount");
    addCheckoutParams(request, paymentInfo, false, false);

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           final PriceInfo info = (PriceInfo) response.getData();
                                           completion.setResult(info);
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response != null ? response.getError() : null);
                                         }
                                       }, new SummaryAdapter(), getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public bolts.Task<Order3> submitOrder(final String code, final OrderDetails info, final bolts.CancellationToken token, boolean isDinerId, boolean checkFirstClaim,
                                 boolean creatingGroupOrder) {

    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Coupon", "checkCoupon");
    addCheckoutParams(request, info, false, isDinerId);
    request.addParam("couponCode", code);
    request.addParam("checkFirstClaim", String.valueOf(checkFirstClaim));
    request.addParam("creatingGroupOrder", String.valueOf(creatingGroupOrder));

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           if (token.isCancellationRequested()) {
                                             completion.setCancelled();
                                           } else {
                                             final List<Order3> orderGroup = (List<Order3>) response.getData();
                                             if (orderGroup == null || orderGroup.isEmpty()) {
                                               completion.setResult(null);
                                             } else {
                                               completion.setResult(orderGroup.get(0));
                                             }
                                           }
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           // On failure the task gets the error, and a
                                           // voucher-failed event plus a connectivity event with
                                           // the code are logged.
                                           completion.setError(response.getError());
                                           AppboyHelper.logEvent(CustomEvent.VOUCHER_FAILED);
                                           AnalyticsTracker.getInstance().trackConnectivity(code, response.getError());
                                         }
                                       }, new CouponListAdapter(code), getHost().getConnectionChecker()
    );
    return completion.getTask();
  }

  @Override
  public bolts.Task<Order3> placeOrder(String code, String dinerId, Product product, Address3 address,
                                bolts.CancellationToken token, String note) {
    return submitOrder(code, new OrderDetails(null, address, null, new TimeSlot(true), null, 0, 0,
            0, 0, null, false, "", product, null, note, dinerId, false, false, null, null, null), token, true, false, false);
  }

  @Override
  public bolts.Task<SearchResults> createReservation(final Order2 accountOrder, final Restaurant order, final List<UserAccount> userAccounts, String deliveryId, final bolts.CancellationToken token) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();

    // Builds a temporary cart from the given diners and their open lines (those of an order
    // placed are locked). No discounts are attached.
    final Cart cart = new Cart();
    final Address3 address = getHost().getCustomer();
    for (UserAccount user : userAccounts) {
      cart.addItem(user);
      for (OrderLine item : user.getActiveItems()) {
        cart.addItem(item, user);
      }
    }
    // No discount lists are passed, so each diner's dscs and specialDscs arrays are empty in this
    // request.
    final String selectionsJson = buildSelectionsJson(cart, null, null, false);
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "computeDiscountsAndCoupons");
    request.addParam("lang", order.getName());
    request.addParam("rId", order.getName());
    request.addParam("lId", order.getSelectedProduct().getId());

    // The table order and the restaurant's selected product are dereferenced directly and must be
    // set.
    request.addParam("orderType", String.valueOf(accountOrder.getDiscount().getValue()));
    request.addParam("tablePointer", accountOrder.getNote() != null ? accountOrder.getNote() : "");
    request.addParam("selections", selectionsJson);
    if (address != null) {
      request.addParam("street", address.getStreet());
      request.addParam("streetNo", address.getCity());
      request.addParam("city", address.getState());
      request.addParam("state", address.getZip());
      request.addParam("zipCode", address.getCountry());
      request.addParam("country", address.getUnit());
      request.addParam("businessName", address.getContactName());
      request.addParam("apartmentNo", address.getLabel());
      request.addParam("floorNo", address.getInstructions());
      request.addParam("other", address.getPhoneNumber());
      // As in the checkout address fields, accuracy and altitude serve as the pinned latitude and
      // longitude, and they are sent only when the address has coordinates.
      if (address.hasCoordinates()) {
        request.addParam("lat", String.valueOf(address.getAccuracy()));
        request.addParam("long", String.valueOf(address.getAltitude()));
      }
      if (address.hasNotes()) {
        request.addParam("hotelId", String.valueOf(address.getNotes()));
      }
    }
    // deliveryAreaId is added only for a non-empty id.
    if (!TextUtils.isEmpty(deliveryId)) {
      request.addParam("deliveryAreaId", deliveryId);
    }
    request.addParam("couponPerDiner", "true");

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           if (!token.isCancellationRequested()) {
                                             SearchResults groupResults = (SearchResults) response.getData();
                                             // Each returned offer keeps the amount the server
                                             // computed. Any error is replaced with a generic
                                             // localized discounts error.
                                             for (com.evleto.android.core.cart.OrderLine newItem : (List<com.evleto.android.core.cart.OrderLine>) groupResults.offers) {
                                               newItem.setAmount(newItem.getAmount());
                                             }
                                             completion.setResult(groupResults);
                                           } else {
                                             completion.setCancelled();
                                           }
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           Exception exception = new Exception(CoreManager.getInstance().getApplication().getResources().getString(R.string.error_discounts));
                                           completion.setError(exception);
                                         }
                                       }, new DiscountsAdapter(), getHost().getConnectionCheckerFor(getHost().getCart())
    );
    return completion.getTask();
  }

  /**
   * Writes the selections array for the given cart: one object per diner with id, name n, conf,
   * instr, avatarId, then the arrays dscs, specialDscs, s and coupons. A discount is placed under
   * a diner only when its code equals that diner's id, so discounts for unknown diners are
   * dropped. When useRef is set, a placeholder diner is written first.
   */
  private String buildSelectionsJson(Cart cart, List<? extends LineItem> discounts, List<? extends LineItem> specialDiscounts, boolean useRef) {
    final StringWriter writer = new StringWriter();
    final com.google.gson.stream.JsonWriter jWriter = new com.google.gson.stream.JsonWriter(writer);

    final List<UserAccount> sessions = new ArrayList<>();
    if (useRef) {
      // placeholder diner carrying the current user's id
      UserAccount userAccount = new UserAccount();
      userAccount.setId(getHost().getCart().getDisplayName());
      sessions.add(userAccount);
    }
    // Diners are written in the order the cart returns them, after the placeholder when there is
    // one.
    sessions.addAll(cart.getItems());

    try {
      jWriter.beginArray();
      for (UserAccount user : sessions) {
        jWriter.beginObject();
        jWriter.name("id").value(user.getId());
        jWriter.name("n").value(NameFormatter.getDinerName(user, true));
        jWriter.name("conf").value(user.isCacheValid());
        jWriter.name("instr").value(user.getNote());
        jWriter.name("avatarId").value(user.getAvatarId() != null ? user.getAvatarId() : "");

        jWriter.name("dscs");
        jWriter.beginArray();
        if (discounts != null && !discounts.isEmpty()) {
          for (LineItem discount : discounts) {
            // Every diner must have a non-null id, because the id is the receiver of this
            // comparison.
            if (user.getId().equals(discount.getCode())) {
              jWriter.beginObject();
              if (!TextUtils.isEmpty(discount.getId())) {
                jWriter.name("id").value(discount.getId());
              }
              jWriter.name("n").value(discount.getName());
              jWriter.name("v").value(discount.getAmount());
              jWriter.endObject();
            }
          }
        }
        jWriter.endArray();

        jWriter.name("specialDscs");
        jWriter.beginArray();
        if (specialDiscounts != null && !specialDiscounts.isEmpty()) {
          for (LineItem discount : specialDiscounts) {
            if (user.getId().equals(discount.getCode())) {
              jWriter.beginObject();
              if (!TextUtils.isEmpty(discount.getId())) {
                jWriter.name("id").value(discount.getId());
              }
              jWriter.name("n").value(discount.getName());
              jWriter.name("v").value(discount.getAmount());
              // The type t is written only for special discounts with a type other than null or
              // NA; a discount with type NA carries only id, n and v.
              if (discount.getType() != null && discount.getType() != CartItem.PromotionType.NA) {
                jWriter.name("t").value(discount.getType().getValue());
              }
              jWriter.endObject();
            }
          }
        }
        jWriter.endArray();

        jWriter.name("s");
        jWriter.beginArray();
        // An empty cart skips the lookup, so each diner's s array is empty.
        List<OrderLine> items = cart.isEmpty() ? null : cart.getItemsByKey(user);
        if (items != null) {
          // The lines are written from the copies that UpdateSelection.copyItems returns.
          for (OrderLine item : UpdateSelection.copyItems(items)) {
            jWriter.beginObject();

            jWriter.name("id").value(item.getQuantity());
            jWriter.name("itemId").value(item.getLineItem().getKey());
            jWriter.name("spInstr").value(item.getNote());
            jWriter.name("qty").value(item.getCount());
            jWriter.name("fbc").value(item.isSelected());

            // os appears only for lines that have selections, and inside it a modifier group is
            // written only when something in it is chosen. For example, a group with choices 3 and
            // 7 becomes an object with the group id and s [3,7].
            if (item.hasSelections()) {
              jWriter.name("os");
              jWriter.beginArray();
              for (Selection selection : item.getSelections().values()) {
                if (selection.hasSelections()) {
                  jWriter.beginObject();

                  jWriter.name("id").value(selection.getRef().getId());
                  jWriter.name("s");
                  jWriter.beginArray();
                  for (Integer id : selection.getSelections()) {
                    jWriter.value(id);
                  }
                  jWriter.endArray();

                  jWriter.endObject();
                }
              }
              jWriter.endArray();
            }
            jWriter.endObject();
          }
        }
        jWriter.endArray();

        jWriter.name("coupons");
        jWriter.beginArray();
        if (user.hasOrders()) {
          for (Order3 coupon : user.getOrders()) {
            jWriter.beginObject();
            jWriter.name("code").value(coupon.getId());
            jWriter.name("adv").value(coupon.getAmount());
            // otherAdv is always written as an array and is empty when the coupon has no tags, so
            // the key is present for every coupon.
            jWriter.name("otherAdv");
            if (coupon.getTags() != null && !coupon.getTags().isEmpty()) {
              jWriter.beginArray();
              for (String value : coupon.getTags()) {
                jWriter.value(value);
              }
              jWriter.endArray();
            } else {
              jWriter.beginArray();
              jWriter.endArray();
            }
            jWriter.name("couponId").value(coupon.getBooking().getId());
            jWriter.endObject();
          }
        }
        jWriter.endArray();

        jWriter.endObject();
      }
      jWriter.endArray();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    return writer.toString();
  }

  /**
   * Lists the diners who hold a coupon as dinerId and tranId pairs, taking tranId from the coupon
   * id. For two diners where only the second has a coupon, one object is written. With no such
   * diner it returns an empty string rather than "[]", so the caller leaves dinerTrans out.
   */
  private String buildDinerTransJson(Cart cart) {
    final StringWriter writer = new StringWriter();
    final com.google.gson.stream.JsonWriter jWriter = new com.google.gson.stream.JsonWriter(writer);
    boolean hasTrans = false;
    try {
      jWriter.beginArray();
      if (cart != null && !cart.isEmpty()) {
        for (UserAccount account : cart.getItems()) {
          if (account.hasCoupon()) {
            hasTrans = true;
            jWriter.beginObject();
            jWriter.name("dinerId").value(account.getId());
            jWriter.name("tranId").value(account.getCoupon().getId());
            jWriter.endObject();
          }
        }
      }
      jWriter.endArray();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return hasTrans ? writer.toString() : "";
  }

  /**
   * Writes each adjustment's amount and beneficiary type value. A null or empty list gives an
   * empty string rather than "[]", and the caller adds otherPayments only for a non-empty list.
   */
  private String buildOtherPaymentsJson(List<Adjustment> payments) {
    final StringWriter writer = new StringWriter();
    final com.google.gson.stream.JsonWriter jWriter = new com.google.gson.stream.JsonWriter(writer);
    boolean hasTrans = false;
    try {
      jWriter.beginArray();
      if (payments != null && !payments.isEmpty()) {
        for (Adjustment payment : payments) {
          hasTrans = true;
          jWriter.beginObject();
          jWriter.name("amount").value(payment.getAmount());
          jWriter.name("beneficiaryType").value(payment.getType().getValue());
          jWriter.endObject();
        }
      }
      jWriter.endArray();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return hasTrans ? writer.toString() : "";
  }

  @Override
  public bolts.Task<Boolean> verifyCardFor(Order3 coupon, final Order2 order) {
    claimCouponCodeForNewDiner(order, coupon);

    AddCoupon event = new AddCoupon();
    event.setPayload(order.getMainItem());
    event.setDiner(order.getPrimarySeat());
    event.setCoupon(coupon);
    return getHost().removeAction(event);
  }

  @Override
  public void applyPayment(Order3 coupon, final Order2 order) {
    AddCoupon event = new AddCoupon();
    claimCouponCodeForNewDiner(order, coupon);
    event.setPayload(order.getMainItem());
    event.setDiner(order.getPrimarySeat());
    event.setCoupon(coupon);
    getHost().onEvent(event);
  }

  @Override
  public bolts.Task<Boolean> verifyCard(Order3 coupon) {
    Order2 order = getHost().getCurrentOrder();
    RemoveCoupon event = new RemoveCoupon();
    claimCouponCodeForOldDiner(order, coupon);
    event.setPayload(order.getMainItem());
    event.setDiner(order.getPrimarySeat());
    event.setCoupon(coupon);
    return getHost().removeAction(event);
  }

  /**
   * Sends claimCouponCode with the coupon id and the primary seat's id as newDinerId. The task
   * gets true on success or the response error.
   */
  public bolts.Task<Boolean> claimCouponCodeForNewDiner(final Order2 order, final Order3 coupon) {
    final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource<>();
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Coupon", "claimCouponCode");
    request.addParam("couponCode", coupon.getId());
    request.addParam("newDinerId", order.getPrimarySeat().getId());

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           completion.setResult(Boolean.valueOf(true));
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response.getError());
                                         }
                                       }, new BooleanAdapter(), getHost().getConnectionChecker()
    );
    return completion.getTask();
  }

  /**
   * Same request as claimCouponCodeForNewDiner except that the primary seat's id is sent as
   * oldDinerId.
   */
  public bolts.Task<Boolean> claimCouponCodeForOldDiner(final Order2 order, final Order3 coupon) {
    final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource<>();
    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Coupon", "claimCouponCode");
    request.addParam("couponCode", coupon.getId());
    request.addParam("oldDinerId", order.getPrimarySeat().getId());

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           completion.setResult(Boolean.valueOf(true));
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response.getError());
                                         }
                                       }, new BooleanAdapter(), getHost().getConnectionChecker()
    );
    return completion.getTask();
  }

  @Override
  public bolts.Task<OrderGroup> fetchQuote(String restaurantId, int version, int limit, final bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "getHistories");
    if (version >= 0) {
      request.addParam("ver", String.valueOf(version));
    }
    request.addParam("size", String.valueOf(limit));
    if (restaurantId != null) {
      request.addParam("rId", restaurantId);
    }

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           if (cancellationToken.isCancellationRequested()) {
                                             completion.setCancelled();
                                           } else {
                                             final OrderGroup orderGroup = (OrderGroup) response.getData();
                                             completion.setResult(orderGroup);
                                           }
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response.getError());
                                         }
                                       }, new OrderSyncParser(), getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public bolts.Task<Order> fetchConfig(String sessionId, String restaurantId, final bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "getEndUserOrder");
    if (restaurantId != null) {
      request.addParam("rId", restaurantId);
    }
    request.addParam("orderId", sessionId);
    request.addParam("reviewsNeeded", "true");

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           if (cancellationToken.isCancellationRequested()) {
                                             completion.setCancelled();
                                           } else {
                                             final Order order = (Order) response.getData();
                                             completion.setResult(order);
                                           }
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response.getError());
                                         }
                                       }, new OrderParser(), getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public bolts.Task<List<DatedItem>> listPromotions(String restaurantId, final String dinerId, final bolts.CancellationToken cancellationToken) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();

    fetchQuote(restaurantId, -1, 20, cancellationToken).continueWith(new bolts.Continuation<OrderGroup, Void>() {
      @Override
      public Void then(bolts.Task<OrderGroup> task) {
        // A failed, cancelled or faulted history fetch completes with null. A null order list
        // completes with an empty list.
        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
          final List<Order> orders = task.getResult().getOrders();
          if (orders != null) {
            Log.d("Recents", "orders: " + orders.size());

            // These three lists are shared by all continuations below. ids holds the line item
            // keys already taken, so an item in several orders appears once, with the date of the
            // order whose fetch added it first.
            final List<bolts.Task<Void>> tasks = new ArrayList<>();
            final List<DatedItem> items = new ArrayList<>();
            final List<String> ids = new ArrayList<>();

            // orders are recovered one after another
            bolts.Task<Void> chain = bolts.Task.forResult(null);
            for (final Order order : orders) {
              // continueWithTask runs whatever the previous link's outcome, so a failed recovery
              // does not stop the recovery of later orders.
              chain = chain.continueWithTask(new bolts.Continuation<Void, bolts.Task<Void>>() {
                @Override
                public bolts.Task<Void> then(bolts.Task<Void> task) {
                  return recoverOrder(order);
                }
              });
              // The detail fetches start at once and do not wait for recovery. The call passes
              // order.getPhone() as the order id and the customer's id as the restaurant id.
              tasks.add(getDinerItems(order.getPhone(), dinerId, order.getCustomer().getId(), cancellationToken)
                      .continueWith(new bolts.Continuation<List<OrderLine>, Void>() {
                        @Override
                        public Void then(bolts.Task<List<OrderLine>> task) {
                          // A failed or cancelled detail fetch adds nothing for its order, and the
                          // continuation still completes normally.
                          if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                            final List<OrderLine> items1 = task.getResult();
                            if (items1 != null) {
                              for (OrderLine item : items1) {
                                if (!ids.contains(item.getLineItem().getKey())) {
                                  ids.add(item.getLineItem().getKey());
                                  DatedItem datedItem = new DatedItem(item);
                                  datedItem.setDate(order.getCreatedAt());
                                  items.add(datedItem);
                                }
                              }
                            }
                          }
                          return null;
                        }
                      })
              );
            }
            // An empty order list leaves chain already completed, so the result is an empty list.
            chain.continueWith(new bolts.Continuation<Void, Void>() {
              @Override
              public Void then(bolts.Task<Void> task) {
                bolts.Task.whenAll(tasks).continueWith(new bolts.Continuation<Void, Void>() {
                  @Override
                  public Void then(bolts.Task<Void> task) {
                    // If the joined task is faulted or cancelled, the whole result is cancelled
                    // instead of a partial list.
                    if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                      Log.d("Recents", "selections: " + items.size());

                      // newest first
                      Collections.sort(items, new Comparator<DatedItem>() {
                        @Override
                        public int compare(DatedItem bc1, DatedItem bc2) {
                          // The dates are compared directly, newest first.
                          return bc2.getDate().compareTo(bc1.getDate());
                        }
                      });
                      completion.setResult(items);
                    } else {
                      completion.setCancelled();
                    }
                    return null;
                  }
                });
                return null;
              }
            });
          } else {
            completion.setResult(new ArrayList<DatedItem>());
          }
        } else {
          completion.setResult(null);
        }
        return null;
      }
    });

    return completion.getTask();
  }

  @Override
  public bolts.Task<List<Measurement>> loadItems(OrderDetails details) {
    final bolts.TaskCompletionSource completion = new bolts.TaskCompletionSource<>();

    final RequestManager requestManager = getHost().getAuthState();
    final ServerRequest request = new ServerRequest("Order", "getLocationCapacity");
    addCheckoutParams(request, details, false, false);

    requestManager.executeWithCallback(request, new ResponseListener() {
                                         @Override
                                         public void onSuccess(Response response) {
                                           completion.setResult((List) response.getData());
                                         }

                                         @Override
                                         public void onError(Response response) {
                                           completion.setError(response.getError());
                                         }
                                       }, new LoadFactorParser(), getHost().getConnectionChecker()
    );

    return completion.getTask();
  }

  @Override
  public void onStart() {
  }

  @Override
  public void onStop() {
    if (requestQueue != null) {
      requestQueue.release();
    }
  }

  @Override
  public void reset() {
  }

  @Override
  public bolts.Task<Void> cancelPayment() {
    Order2 order = getHost().getActiveOrder();
    RemovePayment event = new RemovePayment();
    event.setDiner(order.getPrimarySeat());
    event.setPayload(order.getMainItem());
    return getHost().executeAsync(event).makeVoid();
  }

  /**
   * Loads one order through fetchConfig and returns the lines of the guest whose id equals
   * dinerId, keeping only lines whose menu item is available. A failed or cancelled load, or no
   * matching guest, gives an empty list rather than an error.
   */
  private bolts.Task<List<OrderLine>> getDinerItems(String orderId, final String dinerId, String restaurantId, bolts.CancellationToken cancellationToken) {
    return fetchConfig(orderId, restaurantId, cancellationToken).continueWith(new bolts.Continuation<Order, List<OrderLine>>() {
      @Override
      public List<OrderLine> then(bolts.Task<Order> task) {
        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
          final Order order = task.getResult();
          Log.d("Recents", "order: " + order.getId() + " senderId: " + order.getGuestCount());
          for (UserAccount guest : order.getItems()) {
            if (guest.getId().equals(dinerId)) {
              final List<OrderLine> items = new ArrayList<>();
              for (OrderLine item : guest.getCartItemValues()) {
                if (item.getMenuItem().isAvailable()) {
                  items.add(item);
                }
              }
              return items;
            }
          }
        }
        return new ArrayList<>();
      }
    });
  }

  /**
   * Turns the callback-based menu recovery into a Task that completes with null on success or
   * faults with a generic "Recover error" exception. It recovers the order's items for the order's
   * customer through the host's restaurant.
   */
  private bolts.Task<Void> recoverOrder(final Order order) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    MenuRepository.RecoveryListener listener = new MenuRepository.RecoveryListener() {
      @Override
      public void onRecoveredSuccess() {
        completion.setResult(null);
      }

      @Override
      public void onRecoveredError() {
        completion.setError(new Exception("Recover error"));
      }
    };
    getHost().getRestaurant().recoverItemsWithRetry(order.getItems(), order.getCustomer(), listener);
    return completion.getTask();
  }

  /**
   * Maps each charge to its payment in the same order. A null list gives null and an empty list
   * gives an empty list, which callers must tell apart.
   */
  private List<Adjustment> toPayments(List<OrderCharge> charges) {
    List<Adjustment> payments = null;
    if (charges != null) {
      payments = new ArrayList<>();

      for (OrderCharge charge : charges) {
        payments.add(charge.getPayment());
      }
    }
    return payments;
  }
}
