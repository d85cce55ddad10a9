package com.evleto.android.core.format;

import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.CardRepository;

/**
 * Card state kept for the session's payments.
 */
public class PaymentCardHelper {

    /**
     * Drops the card tokens and codes cached in memory for the next checkout; the cards stay on
     * the server.
     */
    public static void clearSavedCards(CheckoutScreen host) {
        CardRepository cards = host.getPaymentManager();
        if (cards != null) {
            cards.onStart();
        }
    }
}
