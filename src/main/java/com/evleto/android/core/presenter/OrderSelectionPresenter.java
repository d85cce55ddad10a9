/*
 * Edits the primary order's current table by sending commands through the host: adding or updating
 * a line sends UpdateSelection, removing one sends RemoveSelection, and confirming sends
 * ConfirmDiner for the payment method's primary seat. When the line being updated or removed has a
 * count above one, count-minus-one extra copies are first sent as RemoveSelection commands. Add
 * and remove results reach the caller from bolts continuations through the contract's callbacks.
 * confirmOrder chains a promotions reservation into confirmSelections and exposes the outcome as a
 * bolts Task, cancelling any earlier confirmOrder still in flight.
 */
package com.evleto.android.core.presenter;

import android.content.Context;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.command.ConfirmDiner;
import com.evleto.android.core.command.RemoveSelection;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.command.UpdateSelection;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.appboy.CustomEvent;

public class OrderSelectionPresenter extends AbstractSignalSource implements OrderSelectionContract {

    /**
     * Token source of the latest confirmOrder call, replaced on each call after the old one is
     * cancelled, so an older call's continuation completes cancelled instead of confirming, unless
     * its task faulted.
     */
    private bolts.CancellationTokenSource cancellationSource;

    public OrderSelectionPresenter(CheckoutScreen c) {
        super(c);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        if (apiClient != null) apiClient.release();
    }

    @Override
    public void addSelection(final OrderLine selection, OrderLine merge, final AddSelectionCallback callback) {
        // Requires a primary order with a current table; both the command payload and the diner
        // come from it.
        TableRequest tableRequest = getHost().getPrimaryOrder().getCurrentTable().getMainItem();
        UserAccount diner = getHost().getPrimaryOrder().getCurrentTable().getPrimarySeat();
        // update is true only when a line to merge into is given and the selection already has a
        // quantity; it decides whether a failure clears the quantity and whether tracking runs.
        final boolean update = merge != null && selection.getQuantity() != null;
        // Example: a merge line with count 3 sends two copies before the UpdateSelection.
        if (merge != null && selection.getQuantity() != null && merge.getCount() > 1) {
            addCopies(merge, tableRequest, diner);
        }
        UpdateSelection cmd = new UpdateSelection();
        cmd.setPayload(tableRequest);
        cmd.addItem(selection);
        cmd.setDiner(diner);
        PersonHelper.assignId(diner, selection);
        getHost().submitForResult(cmd).continueWith(new bolts.Continuation<Boolean, Void>() {

            @Override
            public Void then(bolts.Task<Boolean> task) {
                // Success needs the task to finish neither cancelled nor faulted and with a true
                // result; anything else takes the error path.
                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && task.getResult()) {
                    // The cart's kept result no longer holds the table's lines: the cart works it out again.
                    getHost().getPayment().removeAreaProvider(getHost().getPaymentMethod());
                    if (callback != null) callback.onAddSelectionSuccess();
                } else {
                    if (callback != null) {
                        // A new line that failed gets its quantity cleared, while an updated line
                        // keeps its own; this runs only when a callback is given.
                        if (!update) selection.setQuantity(null);
                        // If the task succeeded with false, getError() is null and a default message is used.
                        callback.onAddSelectionError(new PaymentResult(task.getError() != null ? task.getError().getMessage() : "Could not add selection."));
                    }
                }
                return null;
            }

        });
        // Tracking runs for new lines only and right after submitting, before the result is known,
        // so a failed add is still tracked.
        if (!update) {
            Analytics.getInstance().track(AnalyticsEvent.ADD_TO_ORDER, EventCategory.ORDER, selection);
            com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker.getInstance().trackAddToCart(selection);
            if (diner != null) AppboyHelper.logItems(diner.getActiveItems());
            AppboyHelper.logEvent(CustomEvent.ADD_TO_CART);
            com.evleto.android.core.utils.analytics.tracking.AnalyticsTracker.getInstance().trackRestaurantOrder(getHost().getPrimaryOrder() != null ? getHost().getPrimaryOrder().getSelectedProduct() : null, null);
        }
    }

    @Override
    public void removeSelection(final OrderLine selection, RemoveSelectionCallback callback) {
        TableRequest tableRequest = getHost().getPrimaryOrder().getCurrentTable().getMainItem();
        UserAccount diner = getHost().getPrimaryOrder().getCurrentTable().getPrimarySeat();
        // Unlike addSelection, the count check applies to the removed line itself, which is then
        // removed with a result.
        if (selection.getCount() > 1) {
            addCopies(selection, tableRequest, diner);
        }
        submitItemForResult(selection, tableRequest, diner).continueWith(new bolts.Continuation<Boolean, Void>() {

            @Override
            public Void then(bolts.Task<Boolean> task) {
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled() && task.getResult()) {
                    // On success the line is also dropped from the delivery info's primary seat
                    // cart when both exist, and the diner's active items are logged.
                    if (getHost().getDeliveryInfo() != null) {
                        UserAccount ua = getHost().getDeliveryInfo().getPrimarySeat();
                        if (ua != null) {
                            ua.removeCartItem(selection);
                            if (diner != null) AppboyHelper.logItems(diner.getActiveItems());
                        }
                    }
                    Analytics.getInstance().track(AnalyticsEvent.REMOVE_FROM_ORDER, EventCategory.ORDER, selection);
                    // callback must be non-null here; addSelection checks it, this method does
                    // not.
                    callback.onRemoveSelectionSuccess();
                } else {
                    callback.onRemoveSelectionError(new PaymentResult(task.getError() != null ? task.getError().getMessage() : "Could not remove selection."));
                }
                return null;
            }

        });
    }

    /**
     * Sends count minus one copies of the line as RemoveSelection commands without waiting for
     * them. Each copy's quantity is the original quantity times 10000 plus its index: quantity 4
     * and count 3 give 40000 and 40001. The line's quantity must be non-null.
     */
    private void addCopies(OrderLine merge, TableRequest tableRequest, UserAccount diner) {
        for (int i = 0; i < merge.getCount() - 1; i ++) {
            OrderLine line = new OrderLine(merge);
            line.setQuantity(merge.getQuantity() * 10000 + i);
            submitItem(line, tableRequest, diner);
        }
    }

    /**
     * The host submits the command and nothing waits on its outcome.
     */
    private void submitItem(OrderLine line, TableRequest tableRequest, UserAccount diner) {
        RemoveSelection cmd = new RemoveSelection();
        cmd.setPayload(tableRequest);
        cmd.setItem(line);
        cmd.setDiner(diner);
        getHost().submit(cmd);
    }

    /**
     * Same command as submitItem, but the host's task is returned so the caller can act on the
     * outcome.
     */
    private bolts.Task<Boolean> submitItemForResult(OrderLine line, TableRequest tableRequest, UserAccount diner) {
        RemoveSelection cmd = new RemoveSelection();
        cmd.setPayload(tableRequest);
        cmd.setItem(line);
        cmd.setDiner(diner);
        return getHost().submitForResult(cmd);
    }

    @Override
    public void confirmSelections(boolean cacheValid, final ConfirmCallback callback) {
        // The order comes from the host's payment method, not the primary order used by add and
        // remove; if it is null, nothing is sent and neither callback method runs.
        final Order2 order = getHost().getPaymentMethod();
        if (order != null) {
            Analytics.getInstance().track(AnalyticsEvent.CONFIRM_SELECTIONS);
            UserAccount diner = order.getPrimarySeat();
            // The flag is set on the seat before the seat goes into the command.
            diner.setCacheValid(cacheValid);
            ConfirmDiner cmd = new ConfirmDiner();
            cmd.setPayload(order.getMainItem());
            cmd.setDiner(diner);
            // Applied to the seat and sent to the table's topic; success is reported at once.
            getHost().submit(cmd);
            callback.onConfirmSuccess();
        }
    }

    /**
     * Count is read and written straight through apiClient's last selection id, so apiClient must
     * be set.
     */
    @Override
    public int getCount() {
        return apiClient.getLastSelectionId();
    }

    @Override
    public void setCount(int count) {
        apiClient.updateLastSelectionId(count);
    }

    @Override
    public bolts.Task<Void> confirmOrder() {
        // source completes on one of the three branches below; if confirmSelections never calls
        // back, the returned task stays incomplete.
        final bolts.Task<Void>.TaskCompletionSource source = bolts.Task.create();
        final OrderSelectionContract contract = getHost().getOrderSelection();
        final Order2 order = getHost().getPaymentMethod();
        final Context context = CoreManager.getInstance().getApplication();
        // Cancelling the previous source marks any earlier confirmOrder as superseded; each
        // continuation checks its own captured token.
        if (cancellationSource != null) cancellationSource.cancel();
        cancellationSource = new bolts.CancellationTokenSource();
        final bolts.CancellationToken token = cancellationSource.getToken();
        // The reservation is made with the primary seat's coupon and the new token.
        getHost().getPromotions().confirmReservation(order.getPrimarySeat().getCoupon(), order.getPrimarySeat(), order, cancellationSource.getToken()).continueWith(new bolts.Continuation<Payment, Void>() {

            @Override
            public Void then(bolts.Task<Payment> task) {
                // A cancelled payment task, or one superseded by a later call, completes source
                // as cancelled.
                if (task.isFaulted()) {
                    source.setError(task.getError());
                } else if (task.isCancelled() || token.isCancellationRequested()) {
                    source.setCancelled();
                } else if (task.isCompleted() && !task.isCancelled()) {
                    // The coupon is cleared only after the reservation succeeds, and the
                    // selections are then confirmed with cacheValid false.
                    order.getPrimarySeat().setCoupon(null);
                    contract.confirmSelections(false, new ConfirmCallback() {

                        @Override
                        public void onConfirmSuccess() {
                            source.setResult((Void) null);
                            // TABLE_CHANGE fires after the returned task already has its result.
                            getHost().getConfig().fire(EventType.TABLE_CHANGE);
                        }

                        @Override
                        public void onConfirmError() {
                            // The task fails with the localized message, and the same message is
                            // shown as a toast.
                            source.setError(new Exception(context.getString(R.string.error_confirm)));
                            Toast.makeText(context, R.string.error_confirm, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
                return null;
            }

        });
        return source.getTask();
    }

}
