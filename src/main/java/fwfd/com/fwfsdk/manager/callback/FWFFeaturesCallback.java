/*
 * Callback that receives several FWFResult values at once, in a map with String keys.
 */
package fwfd.com.fwfsdk.manager.callback;

import java.util.HashMap;

import fwfd.com.fwfsdk.model.db.FWFResult;

public interface FWFFeaturesCallback {
    void onFwfResponse(HashMap<String, FWFResult> results);
}
