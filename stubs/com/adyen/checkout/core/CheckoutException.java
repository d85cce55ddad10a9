// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): a checkout failure.
package com.adyen.checkout.core;

public class CheckoutException extends Exception {
    public CheckoutException(String message) {
        super(message);
    }

    public CheckoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
