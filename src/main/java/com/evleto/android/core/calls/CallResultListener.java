/*
 * Receives the response of a call that completed successfully.
 */
package com.evleto.android.core.calls;

import com.evleto.android.connectivity.request.Response;

public interface CallResultListener {

    void onSuccess(Response response);

}
