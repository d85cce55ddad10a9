/*
 * Chains two campaign sources into one stream: lists from the first source, then, once it
 * completes, lists from the second.
 */
package com.lormevo.sharethemeal.repository;

import com.lormevo.sharethemeal.model.Campaign;

import io.reactivex.Observable;

import java.util.List;

public class CombinedCampaignRepository implements CampaignRepository {

    private static CombinedCampaignRepository instance;

    private CampaignRepository firstSource, secondSource;

    private CombinedCampaignRepository(CampaignRepository firstSource, CampaignRepository secondSource) {
        this.firstSource = firstSource;
        this.secondSource = secondSource;
    }

    /**
     * Only the first call's sources are kept; later calls return that instance and ignore their
     * arguments.
     */
    public static CombinedCampaignRepository getInstance(CampaignRepository firstSource, CampaignRepository secondSource) {
        if (instance == null) {
            instance = new CombinedCampaignRepository(firstSource, secondSource);
        }

        return instance;
    }

    @Override
    public Observable<List<Campaign>> loadCampaigns() {
        // publish().refCount() gives overlapping subscribers one upstream subscription, so a late
        // subscriber misses lists already emitted.
        return Observable.concat(firstSource.loadCampaigns(), secondSource.loadCampaigns())
                .publish()
                .refCount();
    }

}
