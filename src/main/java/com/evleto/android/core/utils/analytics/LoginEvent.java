/*
 * Immutable holder of one method string, set once in the constructor and read through getMethod.
 */
package com.evleto.android.core.utils.analytics;

/**
 * A sign-in, sign-up or sign-out, with the login method ("Facebook", "Normal"; none for a
 * sign-out).
 */
public class LoginEvent {

    private final String method;

    public LoginEvent(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
