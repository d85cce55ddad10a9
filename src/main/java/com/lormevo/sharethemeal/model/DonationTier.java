/*
 * Gson model for one donation option: a display name, a numeric amount and a preformatted price
 * string, plus an unannotated key that is set in code.
 */
package com.lormevo.sharethemeal.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DonationTier {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("amount")
    @Expose
    private double amount;

    @SerializedName("priceFormatted")
    @Expose
    private String priceFormatted;

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriceFormatted() {
        return priceFormatted;
    }

    public void setPriceFormatted(String priceFormatted) {
        this.priceFormatted = priceFormatted;
    }
}
