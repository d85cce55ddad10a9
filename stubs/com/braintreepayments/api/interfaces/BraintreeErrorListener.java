// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): receives failures.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
