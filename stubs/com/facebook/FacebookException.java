// Stand-in for the Facebook SDK (sign-in service; see login/LoginManager): its error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
