// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): the payment session the
// app's server opened, with the key to encrypt card data for it.
package com.adyen.checkout.core.model;

import java.util.Date;

public class PaymentSession {
    private final String publicKey;
    private final Date generationTime;

    public PaymentSession(String publicKey, Date generationTime) {
        this.publicKey = publicKey;
        this.generationTime = generationTime;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Date getGenerationTime() {
        return generationTime;
    }
}
