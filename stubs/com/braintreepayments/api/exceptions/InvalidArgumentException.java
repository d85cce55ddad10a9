// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): a bad authorization.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
