/*
 * Pairs a parameter string, fixed at construction, with a user that setUser can replace later.
 * Nothing checks either value, so both may be null.
 */
package com.evleto.android.core.utils.analytics;

import com.evleto.android.core.model.UserInfo;

/**
 * The user that events are reported for, with the extra parameters the server asks to send with
 * every event (service data "analyticsParams").
 */
public class AnalyticsUser {

    private final String params;
    private UserInfo user;

    public AnalyticsUser(String params, UserInfo user) {
        this.params = params;
        this.user = user;
    }

    public String getParams() {
        return params;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }
}
