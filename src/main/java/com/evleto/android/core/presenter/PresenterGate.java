package com.evleto.android.core.presenter;

/**
 * Reports whether a scheduled presenter task is due and provides it.
 */
public interface PresenterGate {
    boolean shouldRun();

    PresenterHandle nextTask();
}
