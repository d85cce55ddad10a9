/*
 * Adds a username and token to outgoing request data when a subclass reports that authentication
 * is on. It acts as a Callback that receives either a parameter map or a multipart request and
 * writes both fields into it. Subclasses supply the credentials and the on/off switch, and the two
 * field names come from overridable getters.
 */
package com.evleto.android.connectivity.http.auth;

import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.http.MultipartRequest;

import java.util.Map;

public abstract class BaseAuthInjector implements Callback {
    private String usernameKey = "hip_username";
    private String tokenKey = "hip_token";

    @Override
    public void onResult(Object object) {

        if(isAuthEnabled()){

            // Objects of any other type pass through untouched, and a null credential is written
            // as an empty string so that both keys are always present.
            if (object instanceof Map) {
                Map<String, String> map = (Map<String, String>)object;
                map.put(getUsernameKey(), (getUsername() != null) ? getUsername() : "" );
                map.put(getTokenKey(), (getToken() != null) ? getToken() : "");

            } else if (object instanceof MultipartRequest) {
                MultipartRequest multipartRequest = (MultipartRequest) object;
                multipartRequest.addTextField(getUsernameKey(), (getUsername() != null) ? getUsername() : "" );
                multipartRequest.addTextField(getTokenKey(), (getToken() != null) ? getToken() : "");
            }

        }

    }

    protected abstract String getUsername();
    protected abstract String getToken();
    protected abstract boolean isAuthEnabled();

    /**
     * Return the 'key' to add to a request for the userToken
     * @return TokenKey
     */
    public String getTokenKey() {
        return tokenKey;
    }

    /**
     * Return the 'key' to add to a request for the userName
     * @return UsernameKey
     */
    public String getUsernameKey() {
        return usernameKey;
    }

}
