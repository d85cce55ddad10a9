/*
 * Loads campaigns over HTTP for the CampaignRepository contract. It uses one lazily built instance
 * and a shared Retrofit client that parses JSON with Gson and returns RxJava2 Observables.
 */
package com.lormevo.sharethemeal.network.campaigns;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import com.lormevo.sharethemeal.model.Campaign;

import retrofit2.Retrofit;

import io.reactivex.Observable;

import java.util.List;

public class NetworkCampaignRepository implements com.lormevo.sharethemeal.repository.CampaignRepository {

    private static NetworkCampaignRepository instance;
    private static Retrofit retrofit;

    private NetworkCampaignRepository() {}

    /**
     * The first call creates both the instance and the Retrofit client, and later calls return
     * that same instance. loadCampaigns relies on the client built here.
     */
    public static NetworkCampaignRepository getInstance() {
        if (instance == null) {
            instance = new NetworkCampaignRepository();
            retrofit = new Retrofit.Builder()
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    // The address is a setting (system property app.campaigns.url), else the built-in one
                    .baseUrl(System.getProperty("app.campaigns.url", "https://campaigns.example"))
                    .build();
        }
        return instance;
    }

    @Override
    public Observable<List<Campaign>> loadCampaigns() {
        // Builds a fresh API proxy on each call. The returned Observable is cold, so the POST is
        // sent only on subscription and again for each subscriber.
        return retrofit.create(CampaignApi.class).fetchCampaigns();
    }
}
