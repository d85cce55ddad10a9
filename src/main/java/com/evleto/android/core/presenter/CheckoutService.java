/*
 * Declares the asynchronous checkout, order, reservation and phone-validation operations. Most
 * operations return a bolts Task, and many take a CancellationToken that can cancel them. Phone
 * validation and registration report through callback interfaces instead, while applyPayment,
 * bindCheckoutCallback and reset return nothing. The Listener variants pair a callback with
 * Cancelable.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.data.Measurement;
import com.evleto.android.core.data.OrderDetails;
import com.evleto.android.core.data.OrderGroup;
import com.evleto.android.core.data.PriceInfo;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.DatedItem;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.module.SynchronizationService;
import com.evleto.android.core.utils.proxy.Cancelable;

import java.util.List;

/**
 * Asynchronous checkout operations; each Task result completes once with a value or an error.
 */
public interface CheckoutService extends SynchronizationService {

    /**
     * Interface used for updating status of active checkout process.
     */
    interface CheckoutListener extends CheckoutCallback, Cancelable {
    }

    /**
     * Interface used for notifying of checkout process status updates.
     */
    interface CheckoutCallback {
        void onCheckoutSuccess(String summary);
        void onCheckoutError(ApiException e);
    }

    /**
     * Pairs the validation callback with Cancelable, as CheckoutListener does for checkout.
     */
    interface PhoneValidationListener extends PhoneValidationCallback, Cancelable {
    }

    /**
     * Interface used for notifying status of phone validation process.
     */
    interface PhoneValidationCallback {
        void onPhoneValidationSuccess();
        void onPhoneValidationError(ApiException e);
    }

    /**
     * Unlike the validation callback, its error method takes no ApiException, so no cause reaches
     * the caller.
     */
    interface PhoneRegistrationCallback {
        void onPhoneRegistrationSuccess();
        void onPhoneRegistrationError();
    }

    /**
     * Reports through the callback rather than a Task, so its outcome cannot be chained with the
     * Task results below.
     */
    void requestPhoneValidation(String phoneNumber, String namespace, PhoneValidationCallback callback);
    void bindRegistrationCallback(String phone, PhoneRegistrationCallback callback);

    bolts.Task<Boolean> verifyCard(Order3 order);
    /**
     * Same check as verifyCard, but with the card passed explicitly.
     */
    bolts.Task<Boolean> verifyCardFor(Order3 order, Order2 card);
    bolts.Task<List<Measurement>> loadItems(OrderDetails orderInfo);
    bolts.Task<List<DatedItem>> listPromotions(String token, String keyNamespace, bolts.CancellationToken cancellationToken);
    bolts.Task<OrderGroup> fetchQuote(String address, int latSpan, int longSpan, bolts.CancellationToken cancellationToken);

    bolts.Task<Payment> fetchItem(OrderDetails orderInfo, bolts.CancellationToken cancellationToken);
    /**
     * The three trailing booleans are positional, so callers must keep saveCard, detectAddress and
     * launchValidation in this order; final on an interface parameter does not bind
     * implementations.
     */
    bolts.Task<Order3> submitOrder(String namespace, OrderDetails orderInfo, bolts.CancellationToken cancellationToken, final boolean saveCard,
                             boolean detectAddress, boolean launchValidation);
    bolts.Task<Order> fetchConfig(String namespace, String cardId, bolts.CancellationToken cancellationToken);

    bolts.Task<SearchResults> createReservation(Order2 card, Restaurant restaurant, List<UserAccount> users, String namespace, bolts.CancellationToken cancellationToken);
    bolts.Task<Payment> confirmReservation(Payment payment, UserAccount account, Order2 card, bolts.CancellationToken cancellationToken);

    bolts.Task<Order3> placeOrder(String namespace, String cardId, Product item, Address3 address, bolts.CancellationToken cancellationToken, String messageType);
    /**
     * Returns nothing, so callers cannot observe through this method when the payment is applied.
     */
    void applyPayment(Order3 orderInfo, Order2 card);

    bolts.Task<Double> getTotal(OrderDetails orderInfo, bolts.CancellationToken cancellationToken);
    bolts.Task<PriceInfo> getCartSummary(OrderDetails orderInfo, bolts.CancellationToken cancellationToken);

    /**
     * Associates the callback with a given OrderDetails, so results are matched to that order.
     */
    void bindCheckoutCallback(OrderDetails orderInfo, CheckoutCallback callback);

    void reset();

    /**
     * Removes the payment this device's diner started at the active table.
     */
    bolts.Task<Void> cancelPayment();
}
