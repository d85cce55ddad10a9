/*
 * Opens DonationFragment in a bare FragmentActivity, with campaigns loaded from a local
 * BackendServer, and checks the choice that reaches the host. The Host class both supplies the
 * campaigns and texts and records the campaign and tier picked. The test points the campaigns URL
 * at the server, sets up the content providers, loads the campaigns, shows the fragment and clicks
 * through. The server is stopped in finally so a failure does not leave the port taken.
 */
package com.lormevo.sharethemeal.donation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.lormevo.sharethemeal.DonationPresenter;
import com.lormevo.sharethemeal.LoadCallback;
import com.lormevo.sharethemeal.R;
import com.lormevo.sharethemeal.ShareTheMealProvider;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.model.ScreenText;
import com.lormevo.sharethemeal.network.campaigns.NetworkCampaignRepository;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DonationFragmentTest {

    /** The screen that opens the donation: it hands in the campaigns and receives the choice. */
    static class Host implements DonationPresenter {
        /**
         * Filled by the test before the fragment is shown, because setLoadCallback hands these
         * campaigns over at once.
         */
        List<Campaign> campaigns;
        Campaign campaign;
        DonationTier tier;

        @Override public void setLoadCallback(LoadCallback loadCallback) {
            // Reports success right away, so the fragment has its campaigns as soon as it sets the
            // callback.
            loadCallback.onSuccess(campaigns, null, null);
        }

        @Override public ScreenText getScreenText() {
            ScreenText text = new ScreenText();
            text.header = "Share a meal";
            text.body = "Continue";
            text.confirmLabel = "Donate";
            text.cancelLabel = "Added to your order";
            return text;
        }

        @Override public void onSelectCampaign(Campaign campaign) {
        }

        /**
         * Stores the choice so the test can read which campaign and tier the fragment sent.
         */
        @Override public void onSelectDonation(Campaign campaign, DonationTier donationTier) {
            this.campaign = campaign;
            this.tier = donationTier;
        }

        @Override public void onClose() {
        }
    }

    @Test
    public void chosenCampaignAndTierReachTheHost() throws Exception {
        BackendServer backend = new BackendServer();
        // The campaigns address is read once per process: later tests serve on the same port.
        String url = System.getProperty("app.campaigns.url");
        // If the property is already set, the server starts on that URL's port; otherwise it uses
        // port 0, and the port start returns is written into the URL.
        System.setProperty("app.campaigns.url", "http://127.0.0.1:" + backend.start(url == null ? 0 : URI.create(url).getPort()) + "/");
        try {
            // The providers Android creates at process start: fonts, and Picasso's context.
            Robolectric.setupContentProvider(ShareTheMealProvider.class);
            Robolectric.setupContentProvider(PicassoProvider.class);
            Host host = new Host();
            // blockingFirst waits for the first list the repository emits, so the campaigns are
            // ready before the fragment opens.
            host.campaigns = NetworkCampaignRepository.getInstance().loadCampaigns().blockingFirst();
            FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
            DonationFragment.Builder.getInstance().setListener(host).create()
                    .into(activity.getSupportFragmentManager(), android.R.id.content);
            // Runs the pending fragment transaction and then the main looper, so the campaign page
            // is on screen before the clicks.
            activity.getSupportFragmentManager().executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idle();

            // Continue on the campaign page, pick the second tier, then donate.
            activity.findViewById(R.id.wv_footer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup tiers = (ViewGroup) activity.findViewById(R.id.dv_donation_types);
            // Child 1 is the second tier, which carries the amount 4.0.
            tiers.getChildAt(1).performClick();
            activity.findViewById(R.id.wv_footer).performClick();

            assertEquals("meal1", host.campaign.getId());
            assertEquals(4.0, host.tier.getAmount(), 0.001);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            backend.stop();
        }
    }
}
