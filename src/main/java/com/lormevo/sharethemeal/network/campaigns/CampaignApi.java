/*
 * Retrofit contract that fetches the campaign list by POST to the relative path campaigns.
 */
package com.lormevo.sharethemeal.network.campaigns;

import com.lormevo.sharethemeal.model.Campaign;

import retrofit2.http.POST;

import io.reactivex.Observable;

import java.util.List;

public interface CampaignApi {

    @POST("campaigns")
    Observable<List<Campaign>> fetchCampaigns();
}
