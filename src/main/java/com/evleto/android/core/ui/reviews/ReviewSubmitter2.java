/*
 * Submits a Feedback for the held Order through the session backend, and wraps the backend's task
 * in a TaskCompletionSource so that only a true result records the feedback on the order and fires
 * analytics. The order given at construction or through setRequest supplies the fields copied into
 * the feedback before it is sent. checkEligibility passes an order to the backend's dismissReview
 * call and returns that task unchanged.
 */
package com.evleto.android.core.ui.reviews;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.analytics.tracking.AnalyticsTracker;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

public class ReviewSubmitter2 implements ReviewSubmitter {

    private Order request;
    private TaskCompletionSource<Boolean> completionSource;

    public ReviewSubmitter2(Order request) {
        this.request = request;
    }

    public void setRequest(Order request) {
        this.request = request;
    }

    @Override
    public Task<Boolean> submitReview(final Feedback feedback) {
        // Overwrites the feedback's author, title and comment with values from the order; request
        // and its customer must be non-null, or this throws before anything is sent.
        feedback.setAuthor(request.getItemName());
        feedback.setTitle(request.getCustomer().getRestaurantId());
        feedback.setComment(request.getName());
        // A fresh source per call; each callback completes the source created by its own call.
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        completionSource = source;
        getBackend().getTimeSlot().submitReview(feedback)
                .continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) {
                        // A false result or a cancellation both land in the cancelled branch, so
                        // callers only see an error when the backend task actually faulted.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && task.getResult()) {
                            // Side effects run before setResult, so anything continuing on the
                            // returned task sees the order already updated.
                            request.setDeliveryAddress(feedback);
                            AnalyticsTracker.getInstance().trackMenuItem(request.getPhone(), request.getPayment(),
                                    request.getCustomer().getProductNames(getBackend().getDelivery().getRestaurantLanguage()), feedback.getScore());
                            source.setResult(true);
                        } else if (task.isFaulted()) {
                            source.setError(task.getError());
                        } else {
                            source.setCancelled();
                        }
                        return null;
                    }
                });

        return source.getTask();
    }

    public Task<Boolean> checkEligibility(Order request) {
        return getBackend().getTimeSlot().dismissReview(request);
    }

    /**
     * Looked up on each call, so whichever session is current at call time is used.
     */
    private CheckoutScreen getBackend() {
        return CoreManager.getInstance().getSession();
    }
}
