/*
 * Loads this object's reservation data by sending its menu, location, users and name through the
 * session's promotion service, keeping the cart controller paused until the asynchronous task
 * ends. On success, the current user's first order is reconciled with the returned stores before
 * the results go to the cart controller. On a fault, each listener receives the error message.
 */
package com.evleto.android.core.format;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.SearchResults;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Restaurant2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.CartListener;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.CheckoutService;

import java.util.List;

public abstract class AbstractRequestHandler implements Restaurant2 {

    @Override
    public void load(CartController cartController, List<CartListener> list, bolts.CancellationToken cancellationToken) {
        // Without a menu, no request is sent and the cart is never paused, so there is nothing to
        // resume.
        if (getMenu() == null) {
            return;
        }

        final CheckoutScreen session = CoreManager.getInstance().getSession();
        final CheckoutService promotionService = session.getPromotions();
        final CartController cc = cartController;
        // The cart stays paused while the reservation request runs; every branch below resumes
        // it, including a cancelled task.
        cc.setPaused(true);
        // The same list that goes out with the request is searched again in the callback to find
        // the current user.
        final List<UserAccount> unsafe = getUsers();
        (promotionService.createReservation(getMenu(),
                getLocation(),
                unsafe,
                getName(),
                cancellationToken)).continueWith(new bolts.Continuation<SearchResults, Void>() {
            @Override
            public Void then(bolts.Task<SearchResults> task) {
                // A cancel requested through the token also counts, even if the task itself
                // finished, so late results are dropped without reaching the cart.
                if (task.isCancelled()
                        || (cancellationToken != null && cancellationToken.isCancellationRequested())) {
                    cc.setPaused(false);
                    return null;
                }
                if (task.isFaulted()) {
                    cc.setPaused(false);
                    notifyError(list, task.getError().getMessage());
                } else if (task.isCompleted() && !task.isCancelled()) {
                    cc.setPaused(false);
                    UserAccount currentUser = null;
                    for (UserAccount check : unsafe) {
                        if (check.isCurrentUser()) {
                            currentUser = check;
                            break;
                        }
                    }

                    if (currentUser != null && currentUser.hasOrders()) {
                        // Only the user's first order is compared with the response.
                        Order3 userOrder = currentUser.getOrders().get(0);
                        boolean isOrderListed = false;
                        // A store whose label equals the user's id stands for that user's order.
                        // When its amount differs from the local order, the payment is applied
                        // again using the store's data.
                        for (Order3 src : task.getResult().stores) {
                            if (src.getLabel().equals(currentUser.getId())) {
                                if (userOrder.getAmount() != src.getAmount()) {
                                    promotionService.applyPayment(src, session.getDeliveryInfo());
                                }
                                isOrderListed = true;
                                break;
                            }
                        }

                        // If the response doesn't list the user's order, the local order is
                        // zeroed, applied and appended to the results, so it still appears.
                        if (!isOrderListed && currentUser.hasOrders()) {
                            userOrder.setAmount(0);
                            promotionService.applyPayment(userOrder, session.getDeliveryInfo());
                            task.getResult().stores.add(userOrder);
                        }
                    }

                    cc.setResult(task.getResult(), true);
                }

                return null;
            }
        });
    }

    /**
     * Listeners may be null, and each listener gets the same message.
     */
    private void notifyError(List<CartListener> listeners, String message) {
        if (listeners != null) {
            for (CartListener listener : listeners) {
                listener.onCartMessage(message);
            }
        }
    }
}
