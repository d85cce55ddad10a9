/*
 * Retrofit interface whose relative paths resolve against the client's base address. Both calls
 * send the token as the Authorization header and debug as a query parameter, which Retrofit leaves
 * out when it is null.
 */
package fwfd.com.fwfsdk.network;

import com.google.gson.JsonObject;

import java.util.Map;

import fwfd.com.fwfsdk.network.features.FWFGetFeaturesRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The flags API: one feature evaluated for the user's attributes, or several in one batch.
 */
public interface FWFAPIService {

    /**
     * The batch reply comes back as an untyped JsonObject.
     */
    @POST("features")
    Call<JsonObject> getFWFFeatures(@Body FWFGetFeaturesRequest request, @Header("Authorization") String accessToken,
                                    @Query("debug") String debug);

    /**
     * Each map entry becomes its own query parameter, and the key is inserted into the path
     * URL-encoded.
     */
    @GET("features/{key}")
    Call<FWFPut> getFWFFeature(@Path("key") String featureKey, @QueryMap Map<String, String> attributes,
                               @Header("Authorization") String accessToken, @Query("debug") String debug);
}
