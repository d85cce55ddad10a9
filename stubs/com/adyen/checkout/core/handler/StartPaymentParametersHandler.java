// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): told when a payment
// session is open.
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.StartPaymentParameters;

public interface StartPaymentParametersHandler {
    void onPaymentInitialized(StartPaymentParameters startPaymentParameters);

    void onError(CheckoutException error);
}
