/*
 * Supplies auth credentials from a UserInfo, giving its session token as the username and its
 * refresh token as the token; auth is enabled only while the user has tokens.
 */
package com.evleto.android.core.calls.impl;

import com.evleto.android.connectivity.http.auth.BaseAuthInjector;
import com.evleto.android.core.model.UserInfo;

public class ContentRequestAdapter extends BaseAuthInjector {

    private UserInfo source;

    public ContentRequestAdapter(UserInfo source) {
        this.source = source;
    }

    @Override
    protected String getUsername() {
        return source.getSessionToken();
    }

    @Override
    protected String getToken() {
        return source.getRefreshToken();
    }

    @Override
    protected boolean isAuthEnabled() {
        return source.hasTokens();
    }
}
