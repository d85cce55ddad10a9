/*
 * Declares the two-outcome callback that checkout data calls use to report, later, whether they
 * succeeded.
 */
package com.evleto.android.core.ui.checkout;

/**
 * Data calls of the checkout wizard that answer later, through a {@link Callback}.
 */
public class CheckoutWizardData {

    public interface Callback {
        void onSuccess();

        void onError();
    }
}
