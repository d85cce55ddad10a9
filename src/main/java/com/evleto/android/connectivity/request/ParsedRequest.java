/*
 * A pending request that carries its own JsonParser, which ResponseProcessor and BatchRequest use
 * instead of building a ModelParser. Subclasses can install the parser later through the protected
 * constructor and setParser.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;

public class ParsedRequest extends PendingRequest {

    private JsonParser parser;

    protected ParsedRequest() {

    }

    public ParsedRequest(ServerRequest serverRequest, ResponseListener listener, JsonParser parser) {
        super(serverRequest, listener);
        this.parser = parser;
    }

    public JsonParser getParser() {
        return this.parser;
    }

    protected void setParser(JsonParser parser) {
        this.parser = parser;
    }
}
