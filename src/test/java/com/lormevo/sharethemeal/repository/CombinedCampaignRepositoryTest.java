/*
 * Checks that the combined campaign repository emits two lists: first the built-in in-memory
 * campaigns, then those fetched over HTTP from a local backend. The backend's address is placed in
 * a system property before the repositories are obtained, and the server is stopped in a finally
 * block.
 */
package com.lormevo.sharethemeal.repository;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.network.campaigns.NetworkCampaignRepository;
import com.lormevo.sharethemeal.repository.memory.MemoryCampaignRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CombinedCampaignRepositoryTest {

    @Test
    public void builtInCampaignsComeFirstThenTheCampaignsServiceList() throws Exception {
        BackendServer backend = new BackendServer();
        // The campaigns address is read once per process: later tests serve on the same port.
        String url = System.getProperty("app.campaigns.url");
        // An address that is already set keeps its port, so the server binds where that address
        // points; otherwise port 0 is passed, and the port that start returns is written into the
        // property.
        System.setProperty("app.campaigns.url", "http://127.0.0.1:" + backend.start(url == null ? 0 : URI.create(url).getPort()) + "/");
        try {
            // toList() gathers every emitted list, so the result holds one entry per emission in
            // order.
            List<List<Campaign>> lists = CombinedCampaignRepository.getInstance(MemoryCampaignRepository.getInstance(),
                    NetworkCampaignRepository.getInstance()).loadCampaigns().toList().blockingGet();

            assertEquals(2, lists.size());
            // The first emission holds the built-in campaigns; the second comes from the server,
            // and its tier at index 1 is checked by name and by amount within 0.001.
            assertEquals("syria2", lists.get(0).get(0).getId());
            assertEquals("syria3", lists.get(0).get(1).getId());
            Campaign remote = lists.get(1).get(0);
            assertEquals("meal1", remote.getId());
            assertEquals("A week", remote.getDonationTiers().get(1).getName());
            assertEquals(4.0, remote.getDonationTiers().get(1).getAmount(), 0.001);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            backend.stop();
        }
    }
}
