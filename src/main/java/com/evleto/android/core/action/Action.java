package com.evleto.android.core.action;

import com.evleto.android.connectivity.ApiException;

/**
 * An action handling a URL.
 */
public interface Action {
    /**
     * Cancels any pending work of the action.
     */
    void cancel();

    /**
     * Determine whether the url suits the action
     */
    boolean canHandle(String url);

    /**
     * Handle the url if the action can handle it. The {@link ProcessingCallback}
     * instance is notified when processing finishes.
     */
    void handle(String url, InvitationView presenter, ProcessingCallback callback);


    /**
     * Sets the url the action is handling.
     */
    void setUrl(String url);

    /**
     * Exactly how often each method fires depends on the implementation: the debug log action
     * calls onProcessingFinished once, while the hotel scan action reports through
     * onProcessingFinishWithData.
     */
    interface ProcessingCallback {
        void onProcessingFinished(boolean handled);

        void onProcessingError(ApiException mostImportantFailure);
    }

    /**
     * Lets an action return a result object instead of a plain handled flag.
     */
    interface DataProcessingCallback extends ProcessingCallback {
        void onProcessingFinishWithData(Object data);
    }
}
