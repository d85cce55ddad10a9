/*
 * Pairs a call's key with the parser and listener that handle its response.
 */
package com.evleto.android.core.calls;

import com.evleto.android.connectivity.JsonParser;

public interface CallSpec {

    CallKey getKey();

    JsonParser getParser();

    CallResultListener getCallback();

}
