/*
 * Declares everything the checkout steps read or change about the order in progress, grouped by
 * the section comments. The steps reach it by requesting the GET_CHECKOUT_PROVIDER signal and
 * casting the first value they get back. Plain getters answer at once. Methods returning a bolts
 * Task answer asynchronously, and those taking a CancellationToken can be cancelled by the caller.
 * Some answers may be null, so callers check them before use, as SummaryStep does.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.data.PriceInfo;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.ui.cart.CartCheckoutState;
import com.evleto.android.core.ui.checkout.CheckoutWizardData;
import com.evleto.android.core.ui.widgets.ItemLoader;
import com.evleto.android.core.ui.widgets.wizard.WizardPage;
import com.lormevo.sharethemeal.DonationPresenter;

import java.util.List;

import bolts.CancellationToken;
import bolts.Task;

/**
 * What the checkout steps read and change of the checkout in progress; the host of the wizard,
 * {@link com.evleto.android.core.ui.checkout.CheckoutActivity}, provides it. It also checks a
 * coupon code for the coupon dialog (the page hands it out as the coupon provider), and listens to
 * the donation screen: the donation chosen there is one of the order's charges.
 */
public interface CheckoutConfigurationProvider extends ItemLoader, DonationPresenter {

    // The host
    Activity getActivity();

    void setContainer(FrameLayout container);

    FrameLayout getFooterContainer();

    void setPageChangeListener(ViewPager.OnPageChangeListener listener);

    ViewPager.OnPageChangeListener getPageChangeListener();

    void onPause();

    void onResume();

    void notifyChanged();

    // The steps the wizard shows after the cart: restoreState for the checkout, saveState for the
    // confirmation of the selections
    List<WizardPage.Step> restoreState(Bundle bundle);

    List<WizardPage.Step> saveState(Bundle bundle);

    void reset();

    // The order and the diner
    Order2 getOrder();

    UserInfo getCheckoutSession();

    boolean isLoggedIn();

    boolean isGroupOrder();

    boolean isEditable();

    boolean isCartEmpty();

    boolean isOrderValid();

    boolean isAmountValid(double amount);

    UserAccount getMatchingItems(List<UserAccount> seats);

    DeliveryZone getCart();

    double getTotalAmount();

    void getSubmitResult();

    void clearSelection();

    // Address, time, room
    List<CartCheckoutState> getCartItems();

    /**
     * May be null, and so may its getCart. SummaryStep then shows no address row and takes the
     * delivery fee as 0.
     */
    CartCheckoutState getCurrentCart();

    void setCart(CartCheckoutState cart);

    boolean isPickup();

    void setServiceType(Product product);

    Product getProduct();

    boolean isScheduled();

    boolean isTimeChosen();

    TimeSlot getOrderingTime();

    void setOrderingTime(TimeSlot time);

    long getOpeningCountdown();

    Task<List<Measurement>> getLocationCapacity();

    boolean isRoomNoRequired();

    /**
     * SummaryStep adds a room row for any non-null value, an empty string included.
     */
    String getRoomNo();

    void setRoomNo(String roomNo);

    /** The surcharge of the scanned hotel's location where the order goes there, else 0. */
    double getHotelSurcharge();

    // Notifications and terms
    boolean hasNotificationMethod();

    boolean isVisible();

    /**
     * Both of these report their outcome later, through the CheckoutWizardData callback's
     * onSuccess or onError.
     */
    void setPushNotifications(boolean push, CheckoutWizardData.Callback callback);

    void showDialog(int notificationMethod, String email, CheckoutWizardData.Callback callback);

    ContactInfo getTermsContent();

    void setTermsInfo(ContactInfo terms);

    void setContactInfo(ContactInfo terms);

    /**
     * TermsValidationStep returns this from handlesNext. That step only signals its checkbox ticks
     * on the bus and never calls setAgreed itself.
     */
    boolean isAgreed();

    void setAgreed(boolean agreed);

    // Coupons, discounts, tips and donations
    Task<Boolean> applyPromotion(Order3 coupon);

    /**
     * Applying and removing promotions resolve to a Boolean in a Task rather than returning at
     * once.
     */
    Task<Boolean> removePromotion(Order3 coupon);

    Object getPromotions();

    boolean isCouponApplied();

    /**
     * The token lets the caller cancel a pending lookup.
     */
    Task<Double> getDiscountAmount(CancellationToken token, boolean refresh);

    Task<PriceInfo> getPaymentOptions(CancellationToken token, boolean refresh);

    boolean isSummaryReady();

    boolean isTipAllowed();

    boolean isTipEnabled(boolean own);

    /**
     * SummaryStep passes false and treats the result as the lines' price with packaging included.
     * For example, 25 with a packaging fee of 2 shows a subtotal of 23 and a packaging row of 2,
     * and 25 goes into the total.
     */
    double getTipAmount(boolean own);

    double getPackFee(boolean own);

    String getTipText();

    void setIncludeBalance(boolean include);

    /**
     * Controls only the donation button in the summary; the donation row depends on the amount,
     * not on this flag.
     */
    boolean isDonationEnabled();

    void setDonationEnabled(boolean enabled);

    /**
     * The synchronous donation amount. SummaryStep adds it to the total and shows its row only
     * when it is above 0.
     */
    double getDonationAmount();

    /**
     * Asynchronous overload of the donation amount, which can be cancelled through the token.
     */
    Task<Double> getDonationAmount(boolean withoutOrder, CancellationToken token);

    double getShareTheMealDonation();

    boolean isCampaignSelected();

    void removeDonation();

    void refreshTotals();

    // Payment
    boolean requiresPayment();

    boolean isPrepaid();

    boolean isPaymentReady();

    List<CardDetails> getCards();

    List<CardDetails> getDiscountList();

    Task<List<CardDetails>> getAvailableDiscounts();

    Task<List<CardDetails>> getDiscountsFor(CancellationToken token);

    Task<Boolean> setDefaultCard(CardDetails card, CancellationToken token);

    void selectCard(CardDetails card);

    CardDetails getPaymentMethod();

    void setContact(String cardId, String cardToken);

    // Placing the order
    void placeOrder(CheckoutService.CheckoutCallback callback);

    Task<Void> submitOrder(boolean place, CancellationToken token);

    void getCompletion();

    boolean isLoading();

    boolean isError();

    boolean isOrderPlaced();

    boolean isSharingEnabled();
}
