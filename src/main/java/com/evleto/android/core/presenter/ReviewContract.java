/*
 * Review actions for an order, submitting feedback or dismissing the review, each answering with a
 * Boolean bolts Task.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.payment.CartListener;

public interface ReviewContract extends CartListener {

    bolts.Task<Boolean> submitReview(Feedback feedback);

    bolts.Task<Boolean> dismissReview(Order order);

}
