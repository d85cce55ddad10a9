/*
 * Request body serialised by the default Gson of the API client. Field names become JSON keys, and
 * fields left null are omitted.
 */
package fwfd.com.fwfsdk.network.features;

import java.util.HashMap;

/**
 * Body of a batch request: the feature keys and the user they are evaluated for.
 */
public class FWFGetFeaturesRequest {
    private String[] features;
    private String userId;
    private String email;
    private String googleClientId;
    private HashMap<String, String> custom;

    /**
     * The count only sizes an array of nulls. setFeatureList replaces that array with the one
     * given, so the count matters only when no list is set.
     */
    public FWFGetFeaturesRequest(int featureCount) {
        features = new String[featureCount];
    }

    public void setFeatureList(String[] features) {
        this.features = features;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public void setCustom(HashMap<String, String> custom) {
        this.custom = custom;
    }
}
