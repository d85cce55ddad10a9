// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): the one-time reference
// to tokenized payment data that the app sends to its server.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
