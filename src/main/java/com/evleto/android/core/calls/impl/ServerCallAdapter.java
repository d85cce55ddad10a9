package com.evleto.android.core.calls.impl;

import com.evleto.android.connectivity.http.auth.BaseAuthInjector;
import com.evleto.android.core.model.UserInfo;

/**
 * Supplies credentials from the user's pending token; auth is off when there is none.
 */
public class ServerCallAdapter extends BaseAuthInjector {

    private UserInfo source;

    public ServerCallAdapter(UserInfo source) {
        this.source = source;
    }

    @Override
    protected String getUsername() {
        return source.getLogin();
    }

    @Override
    protected String getToken() {
        return source.getPendingToken();
    }

    @Override
    protected boolean isAuthEnabled() {
        // When this is false the username and token getters are not relied on for a value.
        return source.hasPendingToken();
    }
}
