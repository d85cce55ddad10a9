/*
 * Receives a campaign load's outcome: the campaigns with a default campaign and tier, or the
 * exception.
 */
package com.lormevo.sharethemeal;

import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;

import java.util.List;

public interface LoadCallback {

    void onSuccess(List<Campaign> campaigns, Campaign defaultCampaign, DonationTier defaultDonationTier);

    void onError(Exception e);

}
