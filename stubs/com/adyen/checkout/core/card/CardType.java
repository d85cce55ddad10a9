// Stand-in for Adyen Checkout 2.x (payment SDK; see Cards): the card brands whose security code
// length differs from the usual three digits.
package com.adyen.checkout.core.card;

public enum CardType {
    AMEX
}
