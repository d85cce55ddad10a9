/*
 * Serves two hard-coded campaigns from memory. A static initializer builds them once at class
 * load, with both sharing one list of three donation tiers, and loadCampaigns emits that same
 * static list, so callers get the shared objects, not copies.
 */
package com.lormevo.sharethemeal.repository.memory;

import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;
import com.lormevo.sharethemeal.repository.CampaignRepository;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MemoryCampaignRepository implements CampaignRepository {

    private static MemoryCampaignRepository instance;

    private MemoryCampaignRepository() {}

    /**
     * Lazily creates the instance on the first call; later calls return that same object, though
     * all of its data is static anyway.
     */
    public static MemoryCampaignRepository getInstance() {
        if (instance == null) {
            instance = new MemoryCampaignRepository();
        }

        return instance;
    }

    /**
     * Filled only by the static block below; loadCampaigns emits this list object itself.
     */
    private static final List<Campaign> campaigns = new ArrayList<>();

    static {
        // One tier list, passed to both campaigns, so both reference the same three tier objects.
        List<DonationTier> donationTiers = new ArrayList<>();

        // Only key and amount are set, so name and priceFormatted stay null; amounts are 2.00,
        // 14.00 and 52.00 for one_day, one_week and one_month.
        DonationTier oneDay = new DonationTier();
        oneDay.setKey("one_day");
        oneDay.setAmount(2.00);
        DonationTier oneWeek = new DonationTier();
        oneWeek.setKey("one_week");
        oneWeek.setAmount(14.00);
        DonationTier oneMonth = new DonationTier();
        oneMonth.setKey("one_month");
        oneMonth.setAmount(52.00);
        donationTiers.add(oneDay);
        donationTiers.add(oneWeek);
        donationTiers.add(oneMonth);

        // Fields left unset, such as progress, infoText and the donation tier title and subtitle,
        // keep 0.0 or null.
        Campaign campaign = new Campaign();
        campaign.setId("syria2");
        campaign.setTitle("Syria");
        campaign.setSubtitle("Share for children in Syria");
        campaign.setImageUrl("https://images.contentful.com/z0x29akdg5eb/w8sOmPl9hQ8usmiwcQQ66/97f55cfd4bdc95f4d11d053f8c1e1231/Homecards_Syria2.png");
        campaign.setDescShort("From the onset of the Syrian crisis in 2011, the World Food Programme has been on the frontlines doing whatever it takes to deliver food to millions of people who need it. As the crisis enters its eighth year, your help can make a difference in the lives of those who continue to suffer.");
        // descLong carries HTML markup (br and b tags), while descShort repeats its first
        // paragraph as plain text.
        campaign.setDescLong("From the onset of the Syrian crisis in 2011, the World Food Programme has been on the frontlines doing whatever it takes to deliver food to millions of people who need it. As the crisis enters its eighth year, your help can make a difference in the lives of those who continue to suffer.\n" +
                "<br>&nbsp;<br>\n" +
                "By sharing your meal, you can help to provide much-needed nutrition to children living in this conflict-ridden area. Families will receive staple foods such as rice, bulgur wheat, pulses and vegetable oil, to improve their nutrition in these difficult circumstances.\n" +
                "<br>&nbsp;<br>\n" +
                "<b>Together, we can ensure 2,500 children in rural Damascus will have food for 1 year.</b>");
        campaign.setDonationTiers(donationTiers);

        campaigns.add(campaign);

        // The variable syria2 holds the campaign whose id is syria3; the first campaign above has
        // id syria2.
        Campaign syria2 = new Campaign();
        syria2.setId("syria3");
        syria2.setTitle("Syria 2");
        syria2.setSubtitle("Share for children in Syria 2");
        syria2.setImageUrl("https://images.contentful.com/z0x29akdg5eb/w8sOmPl9hQ8usmiwcQQ66/97f55cfd4bdc95f4d11d053f8c1e1231/Homecards_Syria2.png");
        syria2.setDescShort("From the onset of the Syrian crisis in 2011, the World Food Programme has been on the frontlines doing whatever it takes to deliver food to millions of people who need it. As the crisis enters its eighth year, your help can make a difference in the lives of those who continue to suffer.");
        syria2.setDescLong("From the onset of the Syrian crisis in 2011, the World Food Programme has been on the frontlines doing whatever it takes to deliver food to millions of people who need it. As the crisis enters its eighth year, your help can make a difference in the lives of those who continue to suffer.\n" +
                "<br>&nbsp;<br>\n" +
                "By sharing your meal, you can help to provide much-needed nutrition to children living in this conflict-ridden area. Families will receive staple foods such as rice, bulgur wheat, pulses and vegetable oil, to improve their nutrition in these difficult circumstances.\n" +
                "<br>&nbsp;<br>\n" +
                "<b>Together, we can ensure 2,500 children in rural Damascus will have food for 1 year.</b>");
        // Same list instance as the first campaign, so editing one campaign's tier list changes
        // the other's too.
        syria2.setDonationTiers(donationTiers);

        campaigns.add(syria2);
    }

    /**
     * just emits the list once and completes, and delay runs that emission on RxJava's computation
     * scheduler by default. replay().refCount() shares the single emission among subscribers of
     * the returned Observable and replays it to later ones while connected; each new call builds a
     * fresh chain with its own two-second wait.
     */
    @Override
    public Observable<List<Campaign>> loadCampaigns() {
        // Serves the built-in campaigns after an artificial delay
        return Observable.just(campaigns)
                .delay(2000, TimeUnit.MILLISECONDS)
                .replay()
                .refCount();
    }
}
