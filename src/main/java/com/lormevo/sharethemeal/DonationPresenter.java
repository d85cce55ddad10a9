/*
 * Presenter operations a donation screen relies on: registering a load callback, fetching screen
 * text, and reporting a campaign choice, a tier choice and closing.
 */
package com.lormevo.sharethemeal;

import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.model.ScreenText;

public interface DonationPresenter {

    void setLoadCallback(LoadCallback loadCallback);

    ScreenText getScreenText();

    void onSelectCampaign(Campaign campaign);

    void onSelectDonation(Campaign campaign, DonationTier donationTier);

    void onClose();

}
