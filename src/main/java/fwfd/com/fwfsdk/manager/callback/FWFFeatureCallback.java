/*
 * Single-method callback that receives the result for one requested feature.
 */
package fwfd.com.fwfsdk.manager.callback;

import fwfd.com.fwfsdk.model.db.FWFResult;

public interface FWFFeatureCallback {
    void onFwfResponse(FWFResult result);
}
