/*
 * Accepts a request with its listener and parser for execution; the four-argument forms also take
 * a Callback to attach.
 */
package com.evleto.android.connectivity;

public interface RequestExecutor {

    void execute(ServerRequest request, ResponseListener listener, JsonParser parser);

    void executeWithCallback(ServerRequest request, ResponseListener listener, JsonParser parser, Callback callback);

    void execute(ServerRequest request, ResponseListener listener, JsonParser parser, Callback callback);

}
