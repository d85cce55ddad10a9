// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): what the app's server
// needs to open a payment session.
package com.adyen.checkout.core;

public class PaymentSetupParameters {
    private final String sdkToken;

    PaymentSetupParameters(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getSdkToken() {
        return sdkToken;
    }
}
