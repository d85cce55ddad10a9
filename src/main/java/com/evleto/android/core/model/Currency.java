/*
 * Describes how to print an amount in a currency: format puts the amount between a prefix and a
 * suffix, and the one-argument constructor picks these from the currency code.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;

public class Currency implements Serializable {

    private String shortName;
    private String prefix;
    private String suffix;
    private boolean compact;

    public Currency() {

    }

    public Currency(String shortName, String prefix, String suffix) {
        this.shortName = shortName;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The code is matched ignoring case, so "USD" formats 12.50 as "$12.50" and "eur" puts the
     * euro sign after the amount; any other code, such as "GBP", gets " GBP" in its original case.
     * The code must not be null because toLowerCase is called on it.
     */
    public Currency(final String currency) {
        this(currency, null, null);

        final String s = currency.toLowerCase();

        if (s.equals("usd")) {
            prefix = "$";
            suffix = "";
            compact = true;
        } else if (s.equals("eur")) {
            prefix = "";
            suffix = "\u20AC";
            compact = true;
        } else if (s.equals("ron")) {
            prefix = "";
            suffix = " RON";
            compact = false;
        } else {
            prefix = "";
            suffix = TextUtils.concat(" " + currency).toString();
            compact = false;
        }
    }

    public String getShortName() {
        return shortName;
    }


    public String getSuffix() {
        return suffix;
    }

    public String format(String amount) {
        return TextUtils.concat(prefix, amount, suffix).toString();
    }

    /**
     * True only for the usd and eur cases of the one-argument constructor; the other constructors
     * leave it false.
     */
    public boolean showsWithFromPrefix() {
        return compact;
    }

    @Override
    public String toString() {
        return "{shortName: " + shortName + ", prefix: " + prefix + ", suffix: " + suffix + "}";
    }
}
