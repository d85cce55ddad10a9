// Stand-in for Adyen Checkout 2.x (payment SDK; see PaymentController): a value that observers
// receive when they subscribe and whenever it is set.
package com.adyen.checkout.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Observable<T> {
    private final List<Observer<T>> observers = new ArrayList<Observer<T>>();
    private T value;

    public void observe(Activity activity, Observer<T> observer) {
        observers.add(observer);
        if (value != null) {
            observer.onChanged(value);
        }
    }

    void setValue(T value) {
        this.value = value;
        for (Observer<T> observer : new ArrayList<Observer<T>>(observers)) {
            observer.onChanged(value);
        }
    }
}
