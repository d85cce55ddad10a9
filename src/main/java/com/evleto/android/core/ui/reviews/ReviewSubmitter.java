/*
 * Submits a feedback entry asynchronously, resolving a Bolts task with a Boolean.
 */
package com.evleto.android.core.ui.reviews;

import bolts.Task;

import com.evleto.android.core.model.Feedback;

public interface ReviewSubmitter {
    public Task<Boolean> submitReview(Feedback feedback);
}
