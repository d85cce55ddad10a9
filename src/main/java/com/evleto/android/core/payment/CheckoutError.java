/*
 * Checkout error kinds, each carrying a fixed integer code; NA uses -1.
 */
package com.evleto.android.core.payment;

public enum CheckoutError {
    NA(-1),
    CVV_ISSUE(1);

    private int code;

    CheckoutError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
