/*
 * Holds one payment card's details plus a bit sum of known issues, which hasCvvIssue weighs
 * against whether a security code is held. The three accessors at the end read number, token and
 * cvv under the names the card code uses, so a value set through setNumber, setToken or setCvv is
 * what they return.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.util.Date;

public class CardDetails {
    private String number;
    private String holder;
    private Date expiry;
    private String cvv;
    private String brand;
    private boolean saved;
    /**
     * Bit sum of CardIssue masks, tested through CardIssue.has.
     */
    private int issues;
    private PaymentProvider provider;
    private String token;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setIssues(int issues) {
        this.issues = issues;
    }

    /**
     * True only when the CVV bit (value 2) is set and cvv is null or empty: issues 2 with no cvv
     * gives true, with cvv "123" false, and issues 0 is always false.
     */
    public boolean hasCvvIssue() {
        return CardIssue.CVVIssues.has(issues) && TextUtils.isEmpty(cvv);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public PaymentProvider getProvider() {
        return provider;
    }

    public void setProvider(PaymentProvider provider) {
        this.provider = provider;
    }

    /**
     * The stored card's server token, which the card list keeps as the number.
     */
    public String getCardToken() {
        return number;
    }

    /**
     * The encrypted security code (Adyen), which CardRepository.cacheCardCode keeps as the token.
     */
    public String getSecurityCode() {
        return token;
    }

    /**
     * The one-time nonce the payment provider (Braintree) gave for the security code, which
     * CardRepository.cacheCardToken keeps as the cvv.
     */
    public String getCardNonce() {
        return cvv;
    }

    /**
     * None has mask 0, so None.has is false for every sum.
     */
    public enum CardIssue {
        None(0),
        CVVIssues(1 << 1);

        private int mask;

        CardIssue(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }

        /**
         * True when any bit of this mask appears in sum; other bits are ignored.
         */
        public boolean has(int sum) {
            return (sum & mask) != 0;
        }
    }
}
