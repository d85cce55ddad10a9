package com.evleto.android.core.ui.cart;

import com.lormevo.android.widgets.LoadingController;

import bolts.Task;

/**
 * Supported actions for confirming the transaction.
 */
public interface ConfirmationActions
{

    /**
     * Called to start the order confirmation.
     */
    Task<Boolean> startConfirmation();

    /**
     * Called to cancel the order confirmation.
     */
    Task<Boolean> cancelConfirmation(LoadingController loadingController);
}
