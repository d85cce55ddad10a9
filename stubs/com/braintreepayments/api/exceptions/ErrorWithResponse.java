// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): card data that was
// refused, with the reason as its message.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    public ErrorWithResponse(String message) {
        super(message);
    }
}
