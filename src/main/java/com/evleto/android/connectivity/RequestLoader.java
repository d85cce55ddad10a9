/*
 * Performs a pending request; RequestManager hands every dispatched request to one loader.
 */
package com.evleto.android.connectivity;

import com.evleto.android.connectivity.request.PendingRequest;

public interface RequestLoader {

    //load the request
    abstract void load(PendingRequest pendingRequest);

}
