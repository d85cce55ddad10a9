// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): a failure to load the
// merchant configuration. The stand-in loads none, so it never raises it.
package com.braintreepayments.api.exceptions;

public class ConfigurationException extends Exception {
}
