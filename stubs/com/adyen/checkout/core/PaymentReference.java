// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): the reference to an opened
// payment session.
package com.adyen.checkout.core;

import android.app.Activity;

import com.adyen.checkout.core.model.PaymentSession;

public class PaymentReference {
    private final PaymentHandler paymentHandler;

    PaymentReference(PaymentSession paymentSession) {
        paymentHandler = new PaymentHandler(paymentSession);
    }

    public PaymentHandler getPaymentHandler(Activity activity) {
        return paymentHandler;
    }
}
