package com.evleto.android.core.payment;

/**
 * Basic result callback for success and failure.
 *
 * */
public interface ResultCallback {
    void onError(PaymentResult result);

    void onSuccess(Object object);
}
