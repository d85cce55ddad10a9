/*
 * Callbacks that a payment step makes to its host: pick cash or card, request CVV entry, set a
 * default card, confirm donation removal asynchronously, and reload.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import bolts.Task;

import com.evleto.android.core.model.CardDetails;

public interface PaymentsStepInterface {

    enum PaymentType {CASH, CREDIT_CARD}

    void choosePaymentType(PaymentType paymentType, CardDetails cardDetails);
    void enterCVV(CardDetails cardDetails);
    void setDefaultCard(CardDetails cardDetails);
    Task<Boolean> askRemoveDonation();
    void reload();
}
