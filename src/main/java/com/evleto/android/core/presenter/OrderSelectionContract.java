/*
 * Contract for editing and confirming a table's order lines. addSelection and removeSelection each
 * report through their own callback pair, whose error method carries a PaymentResult;
 * confirmSelections uses ConfirmCallback, whose error carries nothing; confirmOrder returns a
 * bolts Task instead of taking a callback.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.payment.CartListener;
import com.evleto.android.core.payment.PaymentResult;

public interface OrderSelectionContract extends CartListener {

    void setCount(int count);

    int getCount();

    void addSelection(OrderLine selection, OrderLine oldSelection, AddSelectionCallback callback);

    void removeSelection(OrderLine selection, RemoveSelectionCallback callback);

    void confirmSelections(boolean cached, ConfirmCallback callback);

    interface AddSelectionCallback {

        void onAddSelectionSuccess();

        void onAddSelectionError(PaymentResult result);

    }

    interface RemoveSelectionCallback {

        void onRemoveSelectionSuccess();

        void onRemoveSelectionError(PaymentResult result);

    }

    interface ConfirmCallback {

        void onConfirmSuccess();

        void onConfirmError();

    }

    bolts.Task<Void> confirmOrder();

}
