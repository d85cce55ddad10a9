package com.lormevo.sharethemeal.repository;

import com.lormevo.sharethemeal.model.Campaign;

import io.reactivex.Observable;

import java.util.List;

/**
 * Source of campaigns, returned as an Observable of a list.
 */
public interface CampaignRepository {

    Observable<List<Campaign>> loadCampaigns();

}
