package com.lormevo.sharethemeal.network.campaigns;

import com.lormevo.sharethemeal.model.Campaign;

import d.b.o;

import io.reactivex.c_2;

import java.util.List;

public interface CampaignApi {

    /**
     * The path is relative to the base URL set in NetworkCampaignRepository.
     */
    @o(a = "campaigns")
    c_2<List<Campaign>> fetchCampaigns();
}
