/*
 * Close options for the payment cards that add two flags to the base dismissable flag: whether an
 * operation was performed and whether the card is default. The constructor also switches on
 * callCloseOnStartAnimation.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import com.evleto.android.core.ui.widgets.container.CloseOptions;

public class PaymentCloseContext extends CloseOptions {

    private boolean operationPerformed;
    private boolean isDefault;

    public PaymentCloseContext(boolean dismissable, boolean operationPerformed, boolean isDefault) {
        super(dismissable);

        this.operationPerformed = operationPerformed;
        this.isDefault = isDefault;
        this.setCallCloseOnStartAnimation(true);
    }

    public boolean isOperationPerformed() {
        return operationPerformed;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
