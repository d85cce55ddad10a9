package com.evleto.android.core.ui.cart;

import com.evleto.android.core.model.UserAccount;
import com.lormevo.android.widgets.LoadingController;

import bolts.Task;

/**
 * Supported actions from a {@link GroupOrderSummaryView}.
 */
public interface CartCallbacks extends DinerSelectionsView.SelectionListener
{

    /**
     * Called to explicitely refresh the cart.
     */
    void triggerRefresh();

    /**
     * Called to start the checkout process.
     */
    void startCheckout();

    /**
     * Called to open the invite screen.
     */
    void openInviteOthers(boolean goToQuickGuide);

    /**
     * Called to start the order confirmation.
     */
    Task<Boolean> startConfirmation();

    /**
     * Called to cancell the order confirmation.
     */
    Task<Boolean> cancelConfirmation(LoadingController loadingController);

    /**
     * Called to go to the diner step.
     */
    void goToDiner(UserAccount dinner);

    /**
     * Spelling as used by callers.
     */
    boolean isConfirmedPayed();

    boolean isCouponJustAdded();

    boolean isExpressLunch();
}
