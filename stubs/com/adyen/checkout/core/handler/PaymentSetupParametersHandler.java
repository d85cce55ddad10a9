// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): asked to fetch a payment
// session from the app's server.
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentSetupParameters;

public interface PaymentSetupParametersHandler {
    void onRequestPaymentSession(PaymentSetupParameters paymentSetupParameters);

    void onError(CheckoutException error);
}
