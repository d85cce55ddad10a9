// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): the common type of the
// listeners a BraintreeFragment calls.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
