/*
 * Clears cached card data by calling onStart on the payment manager of the given CheckoutScreen;
 * the helper keeps no state of its own.
 */
package com.evleto.android.core.format;

import com.evleto.android.core.payment.CheckoutScreen;

/**
 * Helpers for the payment cards kept on the device.
 */
public class PaymentCardHelper {

    /**
     * Forgets the card tokens and security codes the card repository cached; starting the
     * repository afresh empties its cache.
     */
    public static void clearSavedCards(CheckoutScreen host) {
        host.getPaymentManager().onStart();
    }
}
