package com.evleto.android.core.utils;

/**
 * Card forms of the payment providers (add a card, enter a CVV).
 */
public class CvvViewFactory {

    /**
     * Told by an add-card form once the card is stored; makeDefault is the form's "make default"
     * choice.
     */
    public interface AddCardCallback {
        void onSuccess(boolean makeDefault);
    }
}
