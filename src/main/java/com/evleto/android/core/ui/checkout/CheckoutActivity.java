/*
 * Hosts the checkout. onCreate builds a Wizard, the CheckoutConfigurationProvider, and a
 * CheckoutWizardPage that asks it for the steps and reads and writes the checkout through it. The
 * choices live in this activity's fields. The Wizard derives amounts from them, and buildDetails
 * packs them into an OrderDetails for each call to the checkout service. On the signal bus the
 * activity provides itself to ACTIVITY_PROVIDER requests, finishes on CART_CLOSE and resets the
 * page on CART_RESET; onDestroy removes every registration made in onCreate. Back goes to the page
 * first, and the camera permission answer goes to a QrCodeScanner laid over the content.
 */
package com.evleto.android.core.ui.checkout;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.data.OrderCharge;
import com.evleto.android.core.data.OrderDetails;
import com.evleto.android.core.data.PriceInfo;
import com.evleto.android.core.format.CartTotals;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Adjustment;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.qrcode.CaptureActivity;
import com.evleto.android.core.qrcode.QrCodeScanner;
import com.evleto.android.core.ui.cart.CartCheckoutState;
import com.evleto.android.core.ui.checkout.hipwizard.ArrivalStep;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutConfigurationProvider;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutWizardPage;
import com.evleto.android.core.ui.checkout.hipwizard.ChooseAddressStep;
import com.evleto.android.core.ui.checkout.hipwizard.LoginStep;
import com.evleto.android.core.ui.checkout.hipwizard.NamePhoneStep;
import com.evleto.android.core.ui.checkout.hipwizard.NotOrganizerStep;
import com.evleto.android.core.ui.checkout.hipwizard.NotificationsStep;
import com.evleto.android.core.ui.checkout.hipwizard.OrderTrackingStep;
import com.evleto.android.core.ui.checkout.hipwizard.RoomNoStep;
import com.evleto.android.core.ui.checkout.hipwizard.SummaryStep;
import com.evleto.android.core.ui.checkout.hipwizard.WillOpenStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationInfoStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationPaymentsStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationSentStep;
import com.evleto.android.core.ui.widgets.wizard.WizardPage;
import com.evleto.android.core.utils.RestaurantChecks;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.lormevo.sharethemeal.LoadCallback;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.model.ScreenText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

/**
 * Host of the checkout wizard: the cart, then the steps of the checkout. It keeps the choices made
 * on the way (address, time, room, terms, card...) and hands them to the checkout service.
 */
public class CheckoutActivity extends DrawerBaseActivity implements SignalBus.SignalRequestHandler, SignalBus.SignalListener {

    /**
     * Where an address stands against the restaurant's delivery area.
     */
    public enum AddressStatus {
        INSIDE,
        OUTSIDE,
        NOT_USED
    }

    /** Notification methods of the notifications step. */
    private static final int NOTIFY_BY_SMS = 1;

    private CheckoutWizardPage page;
    private Wizard wizard;
    private FrameLayout container;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The chosen address with its zone, status and fee. It is null until an address is chosen and
     * again after reset.
     */
    private CartCheckoutState currentCart;
    /**
     * Filled lazily by getProduct from the current restaurant, or replaced by setServiceType.
     */
    private Product product;
    private TimeSlot orderingTime;
    private String roomNo;
    private boolean agreed;
    private ContactInfo terms;
    private boolean pushNotifications;
    /**
     * True means the whole order less the shares already paid is due; false means only the diner's
     * own share, because callers pass !includeBalance as getTipAmount's own flag.
     */
    private boolean includeBalance = true;
    /**
     * Starts from the enable_share_the_meal preference and can be changed by setDonationEnabled.
     */
    private boolean donationEnabled;
    // the ShareTheMeal donation chosen, as its DONATION_STM charge
    private final List<OrderCharge> charges = new ArrayList<>();
    /**
     * The last total taken from the cart controller in getSubmitResult or from the service in
     * getDiscountAmount.
     */
    private double discount;
    /**
     * Set by getPaymentOptions and cleared by refreshTotals; isSummaryReady needs it.
     */
    private PriceInfo paymentOptions;
    /**
     * Null until getDiscountsFor finishes, and never null after that.
     */
    private List<CardDetails> cards;
    private CardDetails card;
    /**
     * The 3-D Secure id and token go into every OrderDetails built after setContact.
     */
    private String threeDSecureId;
    private String threeDSecureToken;
    /**
     * True only while placeOrder waits for the checkout service.
     */
    private boolean loading;
    /**
     * Set by a failed placeOrder; only reset clears it.
     */
    private boolean error;
    private boolean orderPlaced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        wizard = new Wizard();
        donationEnabled = CoreManager.getBooleanPref("enable_share_the_meal", false);
        // The host itself does nothing as the cart pages turn.
        page = new CheckoutWizardPage(root, wizard, new ViewPager.SimpleOnPageChangeListener());
        // The login step's walkers wait for this activity before their buttons log in or sign up.
        getSession().getSignalBus().registerRequestHandler(EventType.ACTIVITY_PROVIDER, CheckoutActivity.class.getSimpleName(), this);
        // Done on the last step and "Go to menu" close the cart; "Back to the cart" after a sold-out resets it.
        getSession().getSignalBus().subscribeObject(EventType.CART_CLOSE, this, this);
        // Both signals arrive at onSignalTriggered, which tells them apart by type.
        getSession().getSignalBus().subscribeObject(EventType.CART_RESET, this, this);
    }

    @Override
    public void onSignalTriggered(EventType type, Object... payload) {
        if (type == EventType.CART_CLOSE) {
            finish();
        } else {
            // Only CART_CLOSE and CART_RESET are subscribed, so anything other than CART_CLOSE
            // here is a reset back to the cart page.
            page.resetToCart();
        }
    }

    @Override
    public void onSignalRequested(EventType type, SignalBus.SignalListener listener) {
        if (type == EventType.ACTIVITY_PROVIDER) {
            // Answers at once, handing this activity to the requester as the payload.
            listener.onSignalTriggered(type, this);
        }
    }

    @Override
    public void onBackPressed() {
        // The page handles Back first; the activity closes only when the page declines it.
        if (!page.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * The hotel scanner over the wizard asked for the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The scanner is taken to be the content view's last child. If another view sits on top,
        // the answer is dropped.
        View scanner = content.getChildAt(content.getChildCount() - 1);
        if (requestCode == CaptureActivity.CAMERA_PERMISSION_REQUEST_CODE && scanner instanceof QrCodeScanner) {
            ((QrCodeScanner) scanner).onPermissionsResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onDestroy() {
        // Each registration from onCreate is removed under the same key or object before the page
        // is destroyed.
        getSession().getSignalBus().unregisterRequestHandler(EventType.ACTIVITY_PROVIDER, CheckoutActivity.class.getSimpleName());
        getSession().getSignalBus().unsubscribeObject(EventType.CART_CLOSE, this);
        getSession().getSignalBus().unsubscribeObject(EventType.CART_RESET, this);
        page.destroy();
        super.onDestroy();
    }

    /**
     * What the steps read and change of the checkout in progress.
     */
    private class Wizard implements CheckoutConfigurationProvider {

        // The host

        @Override
        public Activity getActivity() {
            return CheckoutActivity.this;
        }

        @Override
        public void setContainer(FrameLayout container) {
            // The page hands over its footer container here, and getFooterContainer returns it.
            CheckoutActivity.this.container = container;
        }

        @Override
        public FrameLayout getFooterContainer() {
            return container;
        }

        @Override
        public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
            CheckoutActivity.this.pageChangeListener = listener;
        }

        @Override
        public ViewPager.OnPageChangeListener getPageChangeListener() {
            return pageChangeListener;
        }

        /**
         * Rate: the app's page in the store.
         */
        @Override
        public void notifyChanged() {
            // The market: URI carrying this app's package name points at the app's own store page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }

        /**
         * Contact: dials the restaurant's location.
         */
        @Override
        public void onPause() {
            Product location = getProduct();
            String phone = location != null && location.getAddress() != null ? location.getAddress().getPhoneNumber() : null;
            // With no phone number known, "tel:" opens the dialer with no number.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone != null ? phone : ""))));
        }

        /**
         * Share: tells others of the order at the restaurant.
         */
        @Override
        public void onResume() {
            Restaurant restaurant = getSession().getCurrentRestaurant();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The shared text is the restaurant's name, or the app name when there is no current
            // restaurant.
            share.putExtra(Intent.EXTRA_TEXT, restaurant != null ? restaurant.getName() : getString(R.string.app_name));
            startActivity(Intent.createChooser(share, null));
        }

        // The steps

        /**
         * The checkout steps after the cart: login for a guest; the organiser's confirmation for a
         * diner who is not the organiser; else name and phone while the phone is not validated, the
         * address of a delivery, the time (or the wait while the restaurant will open), the room of a
         * hotel, and for a pickup the notifications and the summary. Once a delivery's address is
         * chosen, the page adds again what follows it (the time reads its zone, the room its hotel)
         * and goes on to the notifications.
         */
        @Override
        public List<WizardPage.Step> restoreState(Bundle bundle) {
            WizardPage.Builder builder = new WizardPage.Builder();
            // A guest gets the login step first, and the remaining steps are still added after it.
            if (!isLoggedIn()) {
                builder.addStep(LoginStep.class, false, bundle);
            }
            // A diner who is not the organiser gets only the login, when needed, and
            // NotOrganizerStep.
            if (!isEditable()) {
                builder.addStep(NotOrganizerStep.class, false, bundle);
                return builder.build();
            }
            UserInfo user = getCheckoutSession();
            // Name and phone are also asked when the diner has not opted in to marketing, not only
            // when the phone is missing.
            if (user == null || TextUtils.isEmpty(user.getPhone()) || !user.isMarketingOptIn()) {
                builder.addStep(NamePhoneStep.class, false, bundle);
            }
            if (!isPickup()) {
                builder.addStep(ChooseAddressStep.class, false, bundle);
            }
            // WillOpenStep replaces ArrivalStep when the hours, read for the chosen address's zone
            // and the delivery flag, say the restaurant will open later.
            if (getProduct() != null && RestaurantHours.statusForArea(getProduct(), getCart(), !isPickup()) == RestaurantHours.OpenStatus.WILL_OPEN) {
                builder.addStep(WillOpenStep.class, false, bundle);
            } else {
                builder.addStep(ArrivalStep.class, false, bundle);
            }
            if (isHotelAddress()) {
                builder.addStep(RoomNoStep.class, false, bundle);
            }
            // A delivery ends here. A pickup gets one closing step, the first that applies:
            // notifications when no method is set, order tracking when it is enabled, and
            // otherwise the summary.
            if (!isPickup()) {
                return builder.build();
            } else if (!hasNotificationMethod()) {
                builder.addStep(NotificationsStep.class, true, bundle);
            } else if (isVisible()) {
                builder.addStep(OrderTrackingStep.class, true, bundle);
            } else {
                builder.addStep(SummaryStep.class, true, bundle);
            }
            return builder.build();
        }

        /**
         * The steps of confirming the selections: the payment when one is needed, then the
         * confirmation itself (the payment's footer goes on to it).
         */
        @Override
        public List<WizardPage.Step> saveState(Bundle bundle) {
            WizardPage.Builder builder = new WizardPage.Builder();
            // requiresPayment depends on the amount due, so the confirmation steps follow the
            // amounts as they are when this list is built.
            if (requiresPayment()) {
                builder.addStep(ConfirmationPaymentsStep.class, false, bundle);
            }
            builder.addStep(ConfirmationInfoStep.class, false, bundle);
            builder.addStep(ConfirmationSentStep.class, false, bundle);
            return builder.build();
        }

        /**
         * Forgets the choices of the checkout in progress; the card list and terms stay.
         */
        @Override
        public void reset() {
            // The product, cards, terms, donation charges, donationEnabled, pushNotifications,
            // discount and paymentOptions all survive a reset.
            currentCart = null;
            orderingTime = null;
            roomNo = null;
            agreed = false;
            includeBalance = true;
            card = null;
            threeDSecureId = null;
            threeDSecureToken = null;
            error = false;
            orderPlaced = false;
        }

        // The order and the diner

        @Override
        public Order2 getOrder() {
            return getSession().getCurrentTable();
        }

        @Override
        public UserInfo getCheckoutSession() {
            return getSession().getCart();
        }

        @Override
        public boolean isLoggedIn() {
            return getCheckoutSession() != null && getCheckoutSession().isLoggedIn();
        }

        @Override
        public boolean isGroupOrder() {
            return getOrder() != null && getOrder().isSeated();
        }

        /**
         * Only the organiser, the diner of the primary seat, places the order.
         */
        @Override
        public boolean isEditable() {
            Order2 order = getOrder();
            // No order or no primary seat counts as editable, so a diner not in a group places the
            // order alone.
            return order == null || order.getPrimarySeat() == null || order.getPrimarySeat().isCurrentUser();
        }

        @Override
        public boolean isCartEmpty() {
            Order2 order = getOrder();
            if (order != null) {
                for (UserAccount seat : order.getAllSeats()) {
                    // The cart is empty only when every seat has no active items; no order at all
                    // also counts as empty.
                    if (!seat.getActiveItems().isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean isOrderValid() {
            // With no order the amount checked is 0.
            return !isCartEmpty() && isAmountValid(getOrder() != null ? CartTotals.getCartTotal(getOrder()) : 0);
        }

        /**
         * A delivery must reach the restaurant's minimum order; other orders only need an amount.
         */
        @Override
        public boolean isAmountValid(double amount) {
            // Example: a delivery with a minimum of 15 and a cart of 12.50 is invalid; a pickup of
            // 12.50 is valid.
            return isPickup() ? amount >= 0 : amount >= getTotalAmount();
        }

        /**
         * The seat of the diner using the app, if the order has one.
         */
        @Override
        public UserAccount getMatchingItems(List<UserAccount> seats) {
            // Returns the first seat marked as the current user, or null when there is none, for
            // example for an empty list.
            for (UserAccount seat : seats) {
                if (seat.isCurrentUser()) {
                    return seat;
                }
            }
            return null;
        }

        @Override
        public DeliveryZone getCart() {
            // Despite its name, getCart returns the delivery zone of the chosen address, or null
            // before one is chosen.
            return currentCart != null ? currentCart.getDeliveryAddress() : null;
        }

        /**
         * The minimum order of a delivery: the price of the chosen delivery zone, else the
         * location's.
         */
        @Override
        public double getTotalAmount() {
            // Without a product the minimum is 0.
            return getProduct() != null ? getProduct().getPortionPrice(getCart()) : 0;
        }

        @Override
        public void getSubmitResult() {
            Order2 order = getOrder();
            if (order != null) {
                // The controller's total is kept in discount.
                CartController controller = getSession().getPayment().getAreaProvider(order);
                discount = controller.getTotal();
            }
        }

        /**
         * Forgets the card chosen for a payment made (the organiser chooses again to place the
         * order); the restaurant stays, the group's order goes on.
         */
        @Override
        public void clearSelection() {
            card = null;
        }

        // Address, time, room

        /**
         * The diner's addresses, each with where it stands against the delivery area: inside,
         * outside, or not usable yet when it has no position.
         */
        @Override
        public List<CartCheckoutState> getCartItems() {
            List<CartCheckoutState> items = new ArrayList<>();
            List<Address3> addresses = getSession().getAllAddresses();
            if (addresses != null) {
                for (Address3 address : addresses) {
                    items.add(stateFor(address));
                }
            }
            return items;
        }

        private CartCheckoutState stateFor(Address3 address) {
            CartCheckoutState state = new CartCheckoutState();
            state.setCart(address);
            // the position pinned on the map, else the address's own, as the order sends it
            double latitude = address.hasCoordinates() ? address.getAccuracy() : address.getLatitude();
            double longitude = address.hasCoordinates() ? address.getAltitude() : address.getLongitude();
            // A latitude of exactly 0 counts as no position: the address becomes NOT_USED, with no
            // zone and no fee.
            if (latitude == 0) {
                state.setFulfillment(AddressStatus.NOT_USED);
            } else {
                // A zone stored for the address wins; the product's zones are matched by position
                // only when none is stored.
                DeliveryZone zone = getSession().getRestaurantService().findDeliveryZone(address);
                // no area stored for the address: the branch's zones are matched by its position
                if (zone == null && getProduct() != null) {
                    zone = getProduct().findPortionAt(latitude, longitude);
                }
                state.setDeliveryAddress(zone);
                // OUTSIDE when neither lookup finds a zone. The delivery fee is set only for an
                // inside address.
                state.setFulfillment(zone != null ? AddressStatus.INSIDE : AddressStatus.OUTSIDE);
                if (zone != null) {
                    state.setDeliveryFee(zone.getDeliveryFee());
                }
            }
            return state;
        }

        @Override
        public CartCheckoutState getCurrentCart() {
            return currentCart;
        }

        @Override
        public void setCart(CartCheckoutState cart) {
            CheckoutActivity.this.currentCart = cart;
        }

        @Override
        public boolean isPickup() {
            Order2 order = getOrder();
            // Only a DELIVERY order is not a pickup; no order counts as a pickup.
            return order == null || order.getDiscount() != OrderType.DELIVERY;
        }

        @Override
        public void setServiceType(Product product) {
            CheckoutActivity.this.product = product;
        }

        @Override
        public Product getProduct() {
            // Cached on first use: a later change of restaurant is not picked up unless
            // setServiceType replaces the value.
            if (product == null && getSession().getCurrentRestaurant() != null) {
                product = getSession().getCurrentRestaurant().getSelectedProduct();
            }
            return product;
        }

        @Override
        public boolean isScheduled() {
            // Scheduled means the same as needing a payment here.
            return requiresPayment();
        }

        @Override
        public boolean isTimeChosen() {
            return orderingTime != null;
        }

        @Override
        public TimeSlot getOrderingTime() {
            return orderingTime;
        }

        @Override
        public void setOrderingTime(TimeSlot time) {
            CheckoutActivity.this.orderingTime = time;
        }

        @Override
        public long getOpeningCountdown() {
            // The opening time is multiplied by 60000 to get milliseconds, treating it as minutes:
            // 5 gives 300000.
            return getProduct() != null ? RestaurantHours.nextOpenTime(getProduct(), !isPickup()) * 60000L : 0;
        }

        @Override
        public Task<List<Measurement>> getLocationCapacity() {
            // Details are built fresh, so the capacity reflects the current address, zone and
            // time.
            return getSession().getCheckoutService().loadItems(buildDetails());
        }

        /**
         * The cart's dine-in mode: the restaurant takes orders in the app.
         */
        @Override
        public boolean isRoomNoRequired() {
            Restaurant restaurant = getSession().getCurrentRestaurant();
            return restaurant != null && restaurant.isOrderingEnabled();
        }

        /**
         * A hotel address asks for the room: the address of the hotel whose code was scanned. The
         * saved addresses keep no notes, so it is known by its street and city.
         */
        private boolean isHotelAddress() {
            ItemCatalog hotel = getSession().getHotelService().getHotel();
            Address3 address = currentCart != null ? currentCart.getCart() : null;
            return hotel != null && hotel.getAddress() != null && address != null
                    && TextUtils.equals(hotel.getAddress().getStreet(), address.getStreet())
                    && TextUtils.equals(hotel.getAddress().getState(), address.getState());
        }

        @Override
        public String getRoomNo() {
            return roomNo;
        }

        @Override
        public void setRoomNo(String roomNo) {
            CheckoutActivity.this.roomNo = roomNo;
        }

        @Override
        public double getHotelSurcharge() {
            // The hotel location's surcharge applies only while the chosen address matches the
            // scanned hotel.
            return isHotelAddress() ? getSession().getHotelService().getHotel().getLocation().getSurcharge() : 0;
        }

        // Notifications and terms

        @Override
        public boolean hasNotificationMethod() {
            // Any non-zero flags count as a chosen method; showDialog is what sets them.
            return getCheckoutSession() != null && getCheckoutSession().getFlags() != 0;
        }

        @Override
        public boolean isVisible() {
            return RestaurantChecks.hasOrderTracking();
        }

        @Override
        public void setPushNotifications(boolean push, CheckoutWizardData.Callback callback) {
            CheckoutActivity.this.pushNotifications = push;
            // The choice is only kept in this activity, and success is reported at once.
            callback.onSuccess();
        }

        /**
         * Keeps the chosen method, and the email it goes to, on the diner; the checkout sends them.
         */
        @Override
        public void showDialog(int notificationMethod, String email, CheckoutWizardData.Callback callback) {
            UserInfo user = getCheckoutSession();
            // SMS needs no email, but any other method fails without one. Example: method 2 with
            // an empty email calls onError and changes nothing.
            if (user == null || (notificationMethod != NOTIFY_BY_SMS && TextUtils.isEmpty(email))) {
                callback.onError();
                return;
            }
            user.setFlags(notificationMethod);
            // The email is stored on the diner through setCompany.
            user.setCompany(email);
            callback.onSuccess();
        }

        @Override
        public ContactInfo getTermsContent() {
            return terms;
        }

        @Override
        public void setTermsInfo(ContactInfo terms) {
            CheckoutActivity.this.terms = terms;
        }

        @Override
        public void setContactInfo(ContactInfo terms) {
            // Contact info and terms share the same field, so either setter replaces the other's
            // value.
            setTermsInfo(terms);
        }

        /**
         * Terms that ask for no approval count as agreed.
         */
        @Override
        public boolean isAgreed() {
            return agreed || terms == null || !terms.isAvailable();
        }

        @Override
        public void setAgreed(boolean agreed) {
            CheckoutActivity.this.agreed = agreed;
        }

        // Coupons, discounts, tips and donations

        @Override
        public Task<Boolean> applyPromotion(Order3 coupon) {
            // Applying a coupon goes to the service's verifyCardFor with the current order.
            return getSession().getCheckoutService().verifyCardFor(coupon, getOrder());
        }

        /**
         * Checks a coupon code against the order, for the first claim; with createGroupOrder the
         * order is about to become a group order.
         */
        @Override
        public Task<Order3> load(String code, boolean createGroupOrder, CancellationToken token) {
            // Details are built fresh, so the code is checked against the current choices.
            return getSession().getCheckoutService().submitOrder(code, buildDetails(), token, false, true, createGroupOrder);
        }

        @Override
        public Task<Boolean> removePromotion(Order3 coupon) {
            // Removing a coupon goes to the service's verifyCard.
            return getSession().getCheckoutService().verifyCard(coupon);
        }

        @Override
        public Object getPromotions() {
            Order2 order = getOrder();
            // Promotions are read from the primary seat only; null without an order or a primary
            // seat.
            return order != null && order.getPrimarySeat() != null ? order.getPrimarySeat().getOrders() : null;
        }

        @Override
        public boolean isCouponApplied() {
            Order2 order = getOrder();
            return order != null && order.getPrimarySeat() != null && order.getPrimarySeat().hasOrders();
        }

        @Override
        public Task<Double> getDiscountAmount(CancellationToken token, boolean refresh) {
            return getSession().getCheckoutService().getTotal(buildDetails(), token).continueWith(new Continuation<Double, Double>() {
                @Override
                public Double then(Task<Double> task) {
                    // A failed or cancelled task has a null result, which keeps the previous
                    // discount and returns null.
                    if (task.getResult() != null) {
                        discount = task.getResult();
                    }
                    return task.getResult();
                }
            });
        }

        @Override
        public Task<PriceInfo> getPaymentOptions(CancellationToken token, boolean refresh) {
            return getSession().getCheckoutService().getCartSummary(buildDetails(), token).continueWith(new Continuation<PriceInfo, PriceInfo>() {
                @Override
                public PriceInfo then(Task<PriceInfo> task) {
                    // The instanceof check also rejects null, so a failed load returns the
                    // previously kept options.
                    if (task.getResult() instanceof PriceInfo) {
                        paymentOptions = task.getResult();
                    }
                    return paymentOptions;
                }
            });
        }

        @Override
        public boolean isSummaryReady() {
            // Only a group order has a summary, and only after the payment options have loaded.
            return isGroupOrder() && paymentOptions != null;
        }

        @Override
        public boolean isTipAllowed() {
            // Tips are never offered.
            return false;
        }

        @Override
        public boolean isTipEnabled(boolean own) {
            // Follows the donation flag whatever own is.
            return donationEnabled;
        }

        /**
         * The amount to pay: the whole order less the shares its diners paid, or with own only the
         * diner's share.
         */
        @Override
        public double getTipAmount(boolean own) {
            Order2 order = getOrder();
            if (order == null) {
                return 0;
            }
            UserAccount seat = getMatchingItems(order.getAllSeats());
            double due = CartTotals.getCartTotal(order);
            for (UserAccount diner : order.getAllSeats()) {
                // a diner who paid her share at the table: her payment goes with the order (dinerTrans)
                due -= diner.hasCoupon() ? diner.getCoupon().getAmount() : 0;
            }
            // Example: a total of 60 where one diner has paid 20 gives 40 due. With own and a
            // known seat, only that seat's item total is returned.
            return own && seat != null ? CartTotals.getItemTotal(order, seat) : due;
        }

        /** The packaging of the lines still to pay: the seats without a payment, or the diner's own seat. */
        @Override
        public double getPackFee(boolean own) {
            Order2 order = getOrder();
            UserAccount seat = order != null ? getMatchingItems(order.getAllSeats()) : null;
            double fee = 0;
            for (UserAccount diner : order != null ? order.getAllSeats() : Collections.<UserAccount>emptyList()) {
                // With own and a known seat, every other diner is skipped; otherwise diners who
                // have paid are skipped.
                if (own && seat != null ? diner != seat : diner.hasCoupon()) {
                    continue;
                }
                for (OrderLine line : diner.getActiveItems()) {
                    // Each line adds its count times its menu item's surcharge; a line without a
                    // menu item adds nothing. Example: 3 items at 0.50 add 1.50.
                    fee += line.getMenuItem() != null ? line.getCount() * line.getMenuItem().getSurcharge() : 0;
                }
            }
            return fee;
        }

        @Override
        public String getTipText() {
            return null;
        }

        @Override
        public void setIncludeBalance(boolean include) {
            CheckoutActivity.this.includeBalance = include;
        }

        @Override
        public boolean isDonationEnabled() {
            return donationEnabled;
        }

        @Override
        public void setDonationEnabled(boolean enabled) {
            CheckoutActivity.this.donationEnabled = enabled;
        }

        @Override
        public double getDonationAmount() {
            return OrderCharge.findDonationAmount(charges);
        }

        /**
         * The amount to pay with the donation.
         */
        @Override
        public Task<Double> getDonationAmount(boolean withoutOrder, CancellationToken token) {
            // Computed at once as the amount due under includeBalance plus the donation, for
            // example 40 + 2 = 42, and returned as a finished task.
            return Task.forResult(getTipAmount(!includeBalance) + getDonationAmount());
        }

        @Override
        public double getShareTheMealDonation() {
            return getDonationAmount();
        }

        @Override
        public boolean isCampaignSelected() {
            // A campaign counts as selected when the kept charge's donation has an id.
            return OrderCharge.findDonation(charges).getId() != null;
        }

        @Override
        public void removeDonation() {
            // The removal is tracked only when there was a donation to remove.
            if (!charges.isEmpty()) {
                Analytics.getInstance().track(AnalyticsEvent.STM_REMOVE_DONATION);
            }
            charges.clear();
        }

        // The donation screen (DonationFragment) as its listener

        /**
         * The campaigns of the backend; a donation that stands opens at its campaign and tier.
         */
        @Override
        public void setLoadCallback(final LoadCallback loadCallback) {
            // The result is handled on the UI thread, because the callback drives the donation
            // screen.
            getSession().getTotals().getDonationCampaigns(new CancellationTokenSource().getToken()).continueWith(new Continuation<List<Campaign>, Void>() {
                @Override
                public Void then(Task<List<Campaign>> task) {
                    // For a cancelled task getError is null, so onError then receives null.
                    if (task.isFaulted() || task.isCancelled()) {
                        loadCallback.onError(task.getError());
                        return null;
                    }
                    Campaign chosen = null;
                    DonationTier tier = null;
                    for (Campaign campaign : task.getResult()) {
                        // The campaign whose id matches the kept donation is chosen, with the tier
                        // whose amount equals the kept amount exactly; when several tiers match,
                        // the last one wins.
                        if (campaign.getId() != null && campaign.getId().equals(OrderCharge.findDonation(charges).getId())) {
                            chosen = campaign;
                            for (DonationTier t : campaign.getDonationTiers()) {
                                if (t.getAmount() == getDonationAmount()) {
                                    tier = t;
                                }
                            }
                        }
                    }
                    // chosen and tier stay null when there is no donation or nothing matches.
                    loadCallback.onSuccess(task.getResult(), chosen, tier);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public ScreenText getScreenText() {
            ScreenText text = new ScreenText();
            text.header = getString(R.string.checkout_donation_title);
            text.body = getString(R.string.misc_continue);
            text.confirmLabel = getString(R.string.checkout_donation_confirm);
            text.cancelLabel = getString(R.string.checkout_donation_notice);
            return text;
        }

        @Override
        public void onSelectCampaign(Campaign campaign) {
            Analytics.getInstance().track(AnalyticsEvent.STM_SELECT_CAMPAIGN, EventCategory.CUSTOM,
                    new EventParams().put("Campaign Id", String.valueOf(campaign.getId())));
        }

        /**
         * Keeps the campaign and tier as the order's DONATION_STM charge, in place of one that stood.
         */
        @Override
        public void onSelectDonation(Campaign campaign, DonationTier donationTier) {
            Analytics.getInstance().track(charges.isEmpty() ? AnalyticsEvent.STM_ADD_DONATION : AnalyticsEvent.STM_EDIT_DONATION,
                    EventCategory.CUSTOM, new EventParams().put("Campaign Id", String.valueOf(campaign.getId()))
                            .put("Amount", String.valueOf(donationTier.getAmount())));
            OrderCharge charge = new OrderCharge();
            charge.setPayment(new Adjustment(Adjustment.AdjustmentType.DONATION_STM, donationTier.getAmount()));
            charge.setDonation(campaign);
            charge.setDonationAmount(donationTier);
            // At most one donation is kept: the list is cleared before the new charge goes in.
            charges.clear();
            charges.add(charge);
            // Closing pops the fragment back stack, which leaves the donation screen.
            onClose();
        }

        @Override
        public void onClose() {
            getSupportFragmentManager().popBackStack();
        }

        /**
         * The diner confirmed removing the donation on the payments step.
         */
        @Override
        public void refreshTotals() {
            removeDonation();
            // With the options cleared, isSummaryReady is false until getPaymentOptions loads them
            // again.
            paymentOptions = null;
            Order2 order = getOrder();
            if (order != null) {
                getSession().getPayment().removeAreaProvider(order);
            }
        }

        // Payment

        /**
         * An order is paid in the app when the restaurant takes online payments and something is due.
         */
        @Override
        public boolean requiresPayment() {
            // Example: a restaurant taking online payments with nothing due gives false, so no
            // payment step is added.
            return getProduct() != null && getProduct().hasOnlinePayment() && getTipAmount(!includeBalance) > 0;
        }

        @Override
        public boolean isPrepaid() {
            return card != null;
        }

        @Override
        public boolean isPaymentReady() {
            // Ready when no payment is needed or a card has been chosen.
            return !requiresPayment() || card != null;
        }

        @Override
        public List<CardDetails> getCards() {
            return cards;
        }

        @Override
        public List<CardDetails> getDiscountList() {
            // Returns the same list as getCards.
            return cards;
        }

        @Override
        public Task<List<CardDetails>> getAvailableDiscounts() {
            return getDiscountsFor(null);
        }

        /**
         * Loads the diner's cards and keeps them; a failure leaves an empty list.
         */
        @Override
        public Task<List<CardDetails>> getDiscountsFor(CancellationToken token) {
            return getSession().getPaymentManager().fetchRegisteredCards(token).continueWith(new Continuation<List<CardDetails>, List<CardDetails>>() {
                @Override
                public List<CardDetails> then(Task<List<CardDetails>> task) {
                    // A failure, a cancellation or a null result leaves an empty list, never null.
                    cards = task.isFaulted() || task.isCancelled() || task.getResult() == null
                            ? Collections.<CardDetails>emptyList() : task.getResult();
                    return cards;
                }
            });
        }

        @Override
        public Task<Boolean> setDefaultCard(CardDetails card, CancellationToken token) {
            return getSession().getPaymentManager().setDefaultCard(card, token);
        }

        @Override
        public void selectCard(CardDetails card) {
            CheckoutActivity.this.card = card;
        }

        @Override
        public CardDetails getPaymentMethod() {
            return card;
        }

        /**
         * The answer of the 3-D Secure check, sent with the order again.
         */
        @Override
        public void setContact(String cardId, String cardToken) {
            CheckoutActivity.this.threeDSecureId = cardId;
            CheckoutActivity.this.threeDSecureToken = cardToken;
        }

        // Placing the order

        @Override
        public void placeOrder(final CheckoutService.CheckoutCallback callback) {
            loading = true;
            // loading is set before the call, and each outcome clears it before the caller hears.
            getSession().getCheckoutService().bindCheckoutCallback(buildDetails(), new CheckoutService.CheckoutCallback() {
                @Override
                public void onCheckoutSuccess(String summary) {
                    loading = false;
                    orderPlaced = true;
                    // the order's lines are locked: the kept discounts of the cart go
                    getSession().getPayment().removeAreaProvider(getOrder());
                    callback.onCheckoutSuccess(summary);
                }

                @Override
                public void onCheckoutError(com.evleto.android.connectivity.ApiException e) {
                    loading = false;
                    error = true;
                    callback.onCheckoutError(e);
                }
            });
        }

        /**
         * Confirms the diner's selections, paid first where a card is chosen (Order/confirm: the
         * transaction goes with the confirmation as the diner's payment); with false the
         * confirmation is taken back (Order/unconfirm).
         */
        @Override
        public Task<Void> submitOrder(boolean place, CancellationToken token) {
            if (!place) {
                return getSession().getOrderSummary().confirmOrder();
            }
            // Without a card, a null payment result goes straight to the confirmation.
            Task<Payment> payment = card != null ? getSession().getCheckoutService().fetchItem(buildDetails(), token) : Task.<Payment>forResult(null);
            return payment.onSuccessTask(new Continuation<Payment, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Payment> task) throws Exception {
                    Object paid = task.getResult();
                    // A payment task can deliver an ApiException as its result. Throwing it fails
                    // the task returned by onSuccessTask with that error.
                    if (paid instanceof ApiException) {
                        throw (ApiException) paid;
                    }
                    if (paid != null) {
                        // The payment is recorded on the primary seat before confirming, so the
                        // order and its primary seat must exist whenever a card is chosen.
                        getOrder().getPrimarySeat().setCoupon((Payment) paid);
                    }
                    final Task<Void>.TaskCompletionSource confirmed = Task.create();
                    // The callback-style confirmation is turned into a task: success ends it with
                    // null, and an error fails it with the error_confirm text.
                    getSession().getOrderSummary().confirmSelections(true, new OrderSelectionContract.ConfirmCallback() {
                        @Override
                        public void onConfirmSuccess() {
                            confirmed.setResult(null);
                        }

                        @Override
                        public void onConfirmError() {
                            confirmed.setError(new Exception(getString(R.string.error_confirm)));
                        }
                    });
                    return confirmed.getTask();
                }
            });
        }

        @Override
        public void getCompletion() {
            // Only marks the order as placed.
            orderPlaced = true;
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public boolean isError() {
            return error;
        }

        @Override
        public boolean isOrderPlaced() {
            return orderPlaced;
        }

        @Override
        public boolean isSharingEnabled() {
            return isGroupOrder();
        }

        /**
         * The order as the checkout service sends it.
         */
        OrderDetails buildDetails() {
            Restaurant restaurant = getSession().getCurrentRestaurant();
            Address3 address = currentCart != null ? currentCart.getCart() : null;
            if (isHotelAddress()) {
                // the saved copy of the scanned hotel's address has lost its notes (the hotel's name)
                address = new Address3(address);
                address.setNotes(getSession().getHotelService().getHotel().getNotes());
            }
            double deliveryFee = currentCart != null ? currentCart.getDeliveryFee() : 0;
            // The pack fee uses the same own flag as the amount due. The amount passed on is the
            // amount due less the pack fee, which travels separately: 42 due with a 3 fee passes
            // 39 and 3.
            double packFee = getPackFee(!includeBalance);
            OrderDetails details = new OrderDetails(getOrder(), address, getCart(), orderingTime, getProduct(),
                    0, getTipAmount(!includeBalance) - packFee, deliveryFee, packFee, roomNo, false,
                    null, getProduct(), restaurant, threeDSecureToken, null,
                    !includeBalance, false, charges, terms != null ? terms.getName() : null, threeDSecureId);
            // The chosen card travels through setSession, and the terms answer through setActive.
            details.setSession(card);
            details.setActive(isAgreed());
            return details;
        }
    }
}
