/*
 * Presenter contract with no methods of its own; its nested listener adds onShake to sensor
 * events.
 */
package com.evleto.android.core.presenter;

import android.hardware.SensorEventListener;

import com.evleto.android.core.payment.CartListener;

public interface ShakePresenter extends CartListener {

    public static interface ShakeListener extends SensorEventListener {
        void onShake();
    }
}
