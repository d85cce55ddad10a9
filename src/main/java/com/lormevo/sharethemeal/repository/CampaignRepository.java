package com.lormevo.sharethemeal.repository;

import com.lormevo.sharethemeal.model.Campaign;

import io.reactivex.c_2;

import java.util.List;

/**
 * Source of campaigns, returned as a c_2 of a list.
 */
public interface CampaignRepository {

    c_2<List<Campaign>> loadCampaigns();

}
