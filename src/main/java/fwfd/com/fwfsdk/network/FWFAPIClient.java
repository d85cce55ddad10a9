/*
 * Caches one Retrofit service and rebuilds it when the configured address changes. The method is
 * synchronized, so the service and its address are read and replaced together.
 */
package fwfd.com.fwfsdk.network;

import fwfd.com.fwfsdk.model.db.FWFConfig;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the flags API client on the address of the SDK's configuration.
 */
public class FWFAPIClient {
    private static FWFAPIService service;
    private static String serviceUrl;

    private FWFAPIClient() {
    }

    public static synchronized FWFAPIService getFWFAPIClient() {
        String url = FWFConfig.getInstance().getApiUrl();
        // The address is compared by value, so a changed address gives a new client on the next
        // call. Retrofit requires the base address to end with "/", otherwise building throws.
        if (service == null || !url.equals(serviceUrl)) {
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(FWFAPIService.class);
            serviceUrl = url;
        }
        return service;
    }
}
