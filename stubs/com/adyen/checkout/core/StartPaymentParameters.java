// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): an opened payment session.
package com.adyen.checkout.core;

public class StartPaymentParameters {
    private final PaymentReference paymentReference;

    StartPaymentParameters(PaymentReference paymentReference) {
        this.paymentReference = paymentReference;
    }

    public PaymentReference getPaymentReference() {
        return paymentReference;
    }
}
