/*
 * Actions the order detail screen offers: open an order at an address, open several entries, show
 * an error and start a review.
 */
package com.evleto.android.core.ui.history;

import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.KeyValue;

import java.util.List;

public interface OrderHistoryView {
    public void openOrder(Address3 addresses);

    public void openOrders(List<KeyValue> orderIds);

    public void showError(String errorMessage);

    public void showReviewDialog();
}
