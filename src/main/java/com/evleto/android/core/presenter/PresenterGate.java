package com.evleto.android.core.presenter;

/**
 * Reports whether a presenter is ready and provides its handle.
 */
public interface PresenterGate {
    boolean isReady();

    PresenterHandle getHandle();
}
