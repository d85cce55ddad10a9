/*
 * Implements RequestHandler by handing URL building to JsonUtils.toJson and response parsing to
 * JsonUtils.parseJson.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.RequestHandler;
import com.evleto.android.connectivity.utils.JsonUtils;

public class ResponseProcessor implements RequestHandler {

    /**
     * A guard prefix that is removed from the start of a response before parsing.
     */
    private String prefix = "while(1);";

    @Override
    public String buildUrl(PendingRequest pendingRequest, String sessionId,String mobileOs, String deviceType, boolean staging, boolean disableTls2, String appVersionCode) {
        return JsonUtils.toJson(pendingRequest, sessionId, mobileOs, deviceType, staging,disableTls2,appVersionCode);
    }

    @Override
    public Response parseResponse(String response, PendingRequest pendingRequest) {
        // Strips the prefix only when the text begins with it exactly, so "while(1);[{...}]"
        // becomes "[{...}]"; a null response throws NullPointerException here, outside the try
        // block.
        if (response.startsWith(prefix)) {
            response = response.substring(prefix.length());
        }
        final String finalResponse = response;
        Response data;
        // Uses the request's own parser when it is a ParsedRequest and otherwise a ModelParser
        // built for it; any RuntimeException from parsing becomes a JSON_PARSING_ERROR Response
        // instead of propagating.
        try{
            if (pendingRequest instanceof ParsedRequest) {
                data = JsonUtils.parseJson(finalResponse, ((ParsedRequest)pendingRequest).getParser());
            } else {
                data = JsonUtils.parseJson(finalResponse, new ModelParser(pendingRequest));
            }
        }catch(RuntimeException e){
            data = new Response(new ApiException(ErrorType.JSON_PARSING_ERROR, "Error parsing response !"));
        }

        return data;
    }
}
