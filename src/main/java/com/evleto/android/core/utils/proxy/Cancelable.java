/*
 * Contract that CallbackProxy recognises through its no-argument setCancel method.
 */
package com.evleto.android.core.utils.proxy;

/**
 * A callback that can be cancelled: once {@link #setCancel()} is called, results that arrive
 * later are dropped instead of being delivered.
 */
public interface Cancelable {

    void setCancel();
}
