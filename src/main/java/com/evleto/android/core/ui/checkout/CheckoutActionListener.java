/*
 * Callbacks the checkout result screens call from their buttons; the implementer decides what each
 * one does.
 */
package com.evleto.android.core.ui.checkout;

/**
 * Actions offered by the checkout result screens (thank you, payment error, stock error).
 */
public interface CheckoutActionListener {
    void rate();

    void retry();

    void requestCVV();

    void backToCart();

    void validateEmail();
}
