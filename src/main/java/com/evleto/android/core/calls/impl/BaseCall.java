/*
 * Base for a call that acts as its own result listener, with its key built once from the given
 * name and action.
 */
package com.evleto.android.core.calls.impl;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.core.calls.CallKey;
import com.evleto.android.core.calls.CallResultListener;
import com.evleto.android.core.calls.CallSpec;

public abstract class BaseCall implements CallResultListener, CallSpec {

    private CallKey key;

    protected BaseCall(String name, String action) {
        this.key  = new CallKey(name, action);
    }

    @Override
    public CallKey getKey() {
        return key;
    }

    @Override
    public JsonParser getParser() {
        // Null makes the scheduler fall back to its default parser, which discards the response
        // body.
        return null;
    }

    @Override
    public CallResultListener getCallback() {
        return this;
    }
}
