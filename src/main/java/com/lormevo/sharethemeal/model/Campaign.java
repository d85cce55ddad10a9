/*
 * Gson data model for one campaign: an id, display texts, an image URL, a progress value and its
 * list of donation tiers. Each JSON key matches its field name, and @Expose marks every field for
 * both serialization and deserialization. title, progress and descLong have setters but no getters
 * here, so other code cannot read them through this class.
 */
package com.lormevo.sharethemeal.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Campaign {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("subtitle")
    @Expose
    private String subtitle;

    /**
     * A primitive double, so a JSON object without progress leaves it at 0.0 rather than null.
     */
    @SerializedName("progress")
    @Expose
    private double progress;

    @SerializedName("descLong")
    @Expose
    private String descLong;

    @SerializedName("descShort")
    @Expose
    private String descShort;

    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;

    @SerializedName("donationTiersTitle")
    @Expose
    private String donationTiersTitle;

    @SerializedName("donationTiersSubtitle")
    @Expose
    private String donationTiersSubtitle;

    @SerializedName("infoText")
    @Expose
    private String infoText;

    /**
     * Null when the JSON has no donationTiers key; the setter below stores the caller's list
     * without copying it.
     */
    @SerializedName("donationTiers")
    @Expose
    private List<DonationTier> donationTiers;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescLong(String descLong) {
        this.descLong = descLong;
    }

    public String getDescShort() {
        return descShort;
    }

    public void setDescShort(String descShort) {
        this.descShort = descShort;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this campaign.
     */
    public List<DonationTier> getDonationTiers() {
        return donationTiers;
    }

    public void setDonationTiers(List<DonationTier> donationTiers) {
        this.donationTiers = donationTiers;
    }

    public String getDonationTiersTitle() {
        return donationTiersTitle;
    }

    public void setDonationTiersTitle(String donationTiersTitle) {
        this.donationTiersTitle = donationTiersTitle;
    }

    public String getDonationTiersSubtitle() {
        return donationTiersSubtitle;
    }

    public void setDonationTiersSubtitle(String donationTiersSubtitle) {
        this.donationTiersSubtitle = donationTiersSubtitle;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }
}
