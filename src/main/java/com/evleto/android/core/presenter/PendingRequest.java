/*
 * Read-only holder that pairs a ServerRequest with its ResponseListener, the JsonParser used as
 * its session and a finished flag, exposed as a PresenterHandle through getters.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;

public class PendingRequest implements PresenterHandle {

    private JsonParser session;

    private ServerRequest request;

    private ResponseListener callback;

    private boolean finished;

    public ServerRequest getRequest() {
        return request;
    }

    public ResponseListener getCallback() {
        return callback;
    }

    public JsonParser getSession() {
        return session;
    }

    public boolean isFinished() {
        return finished;
    }

}
