/*
 * Pairs a payment adjustment with an optional donation campaign and tier. Static lookups scan a
 * list of charges for the first donation-type adjustment.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Adjustment;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;

import java.util.List;

public class OrderCharge {

    private Adjustment payment;
    private Campaign donation;
    private DonationTier donationAmount;

    public Adjustment getPayment() {
        return payment;
    }

    public void setPayment(Adjustment payment) {
        this.payment = payment;
    }

    public Campaign getDonation() {
        return donation;
    }

    public void setDonation(Campaign donation) {
        this.donation = donation;
    }

    public DonationTier getDonationAmount() {
        return donationAmount;
    }

    public void setDonationAmount(DonationTier donationAmount) {
        this.donationAmount = donationAmount;
    }

    /**
     * Returns the campaign of the first charge whose payment type is DONATION_STM. A null list or
     * no match gives a new empty Campaign instead of null. Each charge scanned must have a
     * non-null payment.
     */
    public static Campaign findDonation(List<OrderCharge> charges) {
        if (charges != null) {
            for (OrderCharge charge : charges) {
                if (charge.getPayment().getType() == Adjustment.AdjustmentType.DONATION_STM) {
                    return charge.getDonation();
                }
            }
        }
        return new Campaign();
    }

    /**
     * Same scan as findDonation, returning that charge's tier amount, or 0.0 when the list is null
     * or has no match; the matched charge must carry a tier.
     */
    public static double findDonationAmount(List<OrderCharge> charges) {
        if (charges != null) {
            for (OrderCharge charge : charges) {
                if (charge.getPayment().getType() == Adjustment.AdjustmentType.DONATION_STM) {
                    return charge.getDonationAmount().getAmount();
                }
            }
        }
        return 0.0d;
    }
}
