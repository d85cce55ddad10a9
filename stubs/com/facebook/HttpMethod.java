// Stand-in for the Facebook SDK (sign-in service; see login/LoginManager): Graph request methods.
package com.facebook;

public enum HttpMethod {
    GET
}
