// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): receives the values of an
// Observable.
package com.adyen.checkout.core;

public interface Observer<T> {
    void onChanged(T t);
}
