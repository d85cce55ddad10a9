/*
 * Holds a payment outcome as a token string plus an optional error type. The ApiException
 * constructor stores the exception's detail as the token, while the string constructor leaves the
 * error type null.
 */
package com.evleto.android.core.payment;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;

public class PaymentResult {
    private String token;
    private ErrorType detail;

    public PaymentResult(String hint) {
        token = hint;
    }

    public PaymentResult(ApiException ex) {
        token = ex.getDetail();
        detail = ex.getErrorType();
    }

    public String getToken() {
        return token;
    }

    public ErrorType getDetail() {
        return detail;
    }
}
