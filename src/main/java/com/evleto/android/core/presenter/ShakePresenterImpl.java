/*
 * Presenter with no start work; on stop it calls onShake on its shake listener when one is set.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.payment.CheckoutScreen;

public class ShakePresenterImpl extends AbstractSignalSource implements ShakePresenter {

    private static final String logTag = "h";

    private ShakeListener shakeListener;

    public ShakePresenterImpl(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        if (shakeListener != null) {
            shakeListener.onShake();
        }
    }
}
