/*
 * Single-method interface that takes a Runnable from its callers.
 */
package com.evleto.android.core.presenter;

public interface RunnablePoster {
    void post(Runnable r);
}
