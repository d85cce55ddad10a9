package com.lormevo.sharethemeal.network.campaigns;

import com.a.a.a.a.g;

import com.lormevo.sharethemeal.model.Campaign;

import d.m;

import io.reactivex.c_2;

import java.util.List;

public class NetworkCampaignRepository implements com.lormevo.sharethemeal.model.repository.CampaignRepository {

    private static NetworkCampaignRepository instance;
    private static m retrofit;

    private NetworkCampaignRepository() {}

    /**
     * Creates the single instance and the client together on the first call; later calls return
     * the same instance.
     */
    public static NetworkCampaignRepository getInstance() {
        if (instance == null) {
            instance = new NetworkCampaignRepository();
            retrofit = new m.a_2()
                    .a(d.a.a.a_2.a())
                    .a(g.a())
                    .a("https://campaigns.example")
                    .a();
        }
        return instance;
    }

    @Override
    public c_2<List<Campaign>> loadCampaigns() {
        // Builds a CampaignApi from the shared client on every call. getInstance must have run
        // first, because retrofit is only assigned there.
        return retrofit.a(CampaignApi.class).fetchCampaigns();
    }
}
