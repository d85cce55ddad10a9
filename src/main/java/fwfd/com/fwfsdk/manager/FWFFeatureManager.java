/*
 * Static facade with no state that passes each request unchanged to the FWFDataManager singleton,
 * so threading, caching and callbacks are all decided there.
 */
package fwfd.com.fwfsdk.manager;

import android.content.Context;

import fwfd.com.fwfsdk.manager.callback.FWFFeatureCallback;
import fwfd.com.fwfsdk.model.db.FWFFallback;

/**
 * Static access to the variation requests of FWFDataManager.
 */
public class FWFFeatureManager {

    private FWFFeatureManager() {
    }

    public static void getVariationFromApi(Context context, String featureKey, int subscribe, String accessToken,
                                           FWFFallback fwfFallback, FWFFeatureCallback callback) {
        FWFDataManager.getInstance().getVariationFromApi(context, featureKey, subscribe, accessToken, fwfFallback, callback);
    }

    /**
     * Unlike the single-feature call, this one takes no callback and no fallback.
     */
    public static void getVariationsFromApi(Context context, String[] featuresList, int subscribe, String accessToken) {
        FWFDataManager.getInstance().getVariationsFromApi(context, featuresList, subscribe, accessToken);
    }
}
