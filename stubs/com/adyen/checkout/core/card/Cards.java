// Stand-in for Adyen Checkout 2.x card handling (payment SDK; see PaymentController): the shared
// validator and encryptor. Nothing is sent anywhere from here.
package com.adyen.checkout.core.card;

public final class Cards {
    public static final CardValidator VALIDATOR = new CardValidator();
    public static final CardEncryptor ENCRYPTOR = new CardEncryptor();

    private Cards() {}
}
