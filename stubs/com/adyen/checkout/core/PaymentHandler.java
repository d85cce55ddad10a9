// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): gives the payment session
// to its observers.
package com.adyen.checkout.core;

import com.adyen.checkout.core.model.PaymentSession;

public class PaymentHandler {
    private final Observable<PaymentSession> paymentSessionObservable = new Observable<PaymentSession>();

    PaymentHandler(PaymentSession paymentSession) {
        paymentSessionObservable.setValue(paymentSession);
    }

    public Observable<PaymentSession> getPaymentSessionObservable() {
        return paymentSessionObservable;
    }
}
