/*
 * Supplies auth credentials from a CartItem, giving its name as the username and its description
 * as the token; auth is enabled whenever an item was passed in.
 */
package com.evleto.android.core.calls.impl;

import com.evleto.android.connectivity.http.auth.BaseAuthInjector;
import com.evleto.android.core.model.CartItem;

public class RequestAdapter extends BaseAuthInjector {

    private CartItem source;

    public RequestAdapter(CartItem source) {
        this.source = source;
    }

    @Override
    protected String getUsername() {
        return source.getName();
    }

    @Override
    protected String getToken() {
        return source.getDescription();
    }

    @Override
    protected boolean isAuthEnabled() {
        return source != null;
    }
}
