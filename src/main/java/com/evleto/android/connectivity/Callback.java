/*
 * Single-method hook that is handed an untyped result object.
 */
package com.evleto.android.connectivity;

public interface Callback {
    public abstract void onResult(Object result);
}
