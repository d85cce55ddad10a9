/*
 * Wraps a ServerRequest with what is needed to handle its reply: the listener, the expected
 * response type, optional Gson deserializers, an optional Callback and a cancelled flag. Most
 * getters forward to the wrapped ServerRequest. They therefore throw NullPointerException when it
 * is absent, as after the protected no-argument constructor that BatchRequest uses.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.SerializerRegistry;
import com.evleto.android.connectivity.ServerRequest;

import java.lang.reflect.Type;
import java.util.Map;

public class PendingRequest {

    private ServerRequest serverRequest;
    private ResponseListener listener;
    /**
     * ModelParser uses this as the target type when deserializing the model.
     */
    private Type responseType;
    private SerializerRegistry serializers;
    private Callback callback;
    private boolean cancelled = false;

    protected PendingRequest() {

    }

    protected PendingRequest(ServerRequest serverRequest, ResponseListener listener) {
        this.serverRequest = serverRequest;
        this.listener = listener;
    }

    public ResponseListener getListener() {
        return this.listener;
    }

    protected void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public Map<String, String> getParams() {
        return serverRequest.getParams();
    }

    public String getAction() {
        return serverRequest.getAction();
    }

    public String getName() {
        return serverRequest.getName();
    }

    public String getAlias() {
        return this.serverRequest.getAlias();
    }

    public byte[] getFileContent() {
        return this.serverRequest.getFileContent();
    }

    public Type getResponseType() {
        return this.responseType;
    }

    /**
     * False both when no registry is set and when the registry is empty, so callers can test this
     * before calling getSerializers.
     */
    public boolean hasSerializers() {
        return this.serializers != null && this.serializers.hasSerializers();
    }

    public SerializerRegistry getSerializers() {
        return this.serializers;
    }

    public Callback getCallback() {
        return this.callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean hasCallback() {
        return this.callback != null;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
