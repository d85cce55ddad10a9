/*
 * Turns a pending request plus session and device settings into outgoing request text, and turns
 * raw response text back into a Response; ResponseProcessor implements both.
 */
package com.evleto.android.connectivity;

import com.evleto.android.connectivity.request.PendingRequest;
import com.evleto.android.connectivity.request.Response;

public interface RequestHandler {

    abstract String buildUrl(PendingRequest pendingRequest, String sessionId, String mobileOs, String deviceType, boolean staging, boolean disableTls2,String appVersionCode);

    //parse response (response should be de-serialized)
    abstract Response parseResponse(String response, PendingRequest pendingRequest);

}
