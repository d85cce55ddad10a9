// Stand-in for Adyen Checkout 2.x (payment SDK; see Cards): card data that could not be encrypted.
package com.adyen.checkout.core.card;

public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
