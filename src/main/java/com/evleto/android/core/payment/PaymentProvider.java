/*
 * Supported payment providers, each mapped to the lowercase string code that getCode returns.
 */
package com.evleto.android.core.payment;

public enum PaymentProvider {
    ADYEN("adyen"),
    BRAINTREE("braintree")
    ;

    private String code;

    private PaymentProvider(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
