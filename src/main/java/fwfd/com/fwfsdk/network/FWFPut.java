/*
 * Response model filled by Gson, which sets the fields by reflection from JSON keys of the same
 * names. variation stays an Object because its type varies, and the class has getters only.
 */
package fwfd.com.fwfsdk.network;

import com.google.gson.JsonObject;

/**
 * One feature's evaluation as the flags API returns it.
 */
public class FWFPut {
    private Object variation;
    private boolean abtest;
    private JsonObject explanation;
    private String relevantContext;

    public Object getVariation() {
        return variation;
    }

    public boolean getAbtest() {
        return abtest;
    }

    public JsonObject getExplanation() {
        return explanation;
    }

    public String getRelevantContext() {
        return relevantContext;
    }
}
