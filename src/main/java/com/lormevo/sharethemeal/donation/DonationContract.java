/*
 * Defines how the donation presenter and its view talk to each other. The view reports user
 * choices (campaign, tier, donate, close) to Presenter. The presenter drives the view through
 * View2 to show loading, campaigns or tiers, errors and the closing animation.
 */
package com.lormevo.sharethemeal.donation;

import com.lormevo.sharethemeal.BaseView;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.model.ScreenText;

import java.util.List;

public interface DonationContract {
    interface Presenter {
        void onCampaignSelected(Campaign campaign);

        void onDonationTypeSelected(DonationTier donationType);

        void onDonateClicked();

        void onCloseClicked();
    }

    interface View2 extends BaseView<DonationContract.Presenter> {
        void showLoading();

        void hideLoading();

        void setStringResources(ScreenText screenText);

        void showDonations(List<DonationTier> donationTiers, String title, String subtitle, String infoText, int selectedIndex);
        /**
         * Called when a campaign was already chosen before loading; DonationView then drops the
         * campaign screen before showing that campaign's tiers.
         */
        void showDonationsFromCampaigns(
                List<DonationTier> donationTiers,
                String title, String subtitle, String infoText, int selectedIndex);

        void highlightDonationType(DonationTier donationType);

        void showCampaigns(List<Campaign> campaigns, int selectedIndex);

        void showLoadError();

        void closeWithCallback(Runnable callback);

        boolean handleBack();
    }
}
