/*
 * Holds one card payment and its transaction records. paidTotal, openTotal and the two record
 * lists are filled together, lazily, by computeTotals on the first call to any of their getters.
 * The balance is the amount due, or its override, minus the settled total.
 */
package com.evleto.android.core.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Payment {


    private String id;
    private String name;
    private Date date;
    private String reference;
    private double amount;
    /**
     * New payments start as NEW until setStatus maps a label.
     */
    private PaymentStatus status = PaymentStatus.NEW;
    private String maskedCard;
    private String currency;
    private String note;
    private String holderName;
    private String cardType;
    private List<Transaction> records;
    /**
     * The value -1 marks no override; getAmountDue returns amount while it stays -1.
     */
    private double amountOverride = -1;

    private List<Adjustment> adjustments;
    // The totals and record lists below are computed by computeTotals()
    private BigDecimal paidTotal = null;
    private BigDecimal openTotal = null;
    /**
     * Once true it is never reset here, so records added after the first totals read are not
     * reflected in the totals or lists.
     */
    private boolean totalsComputed = false;
    private transient List<Transaction> unpaidRecords;
    private transient List<Transaction> paidRecords;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Labels that are unknown or null become NA, through PaymentStatus.fromLabel.
        this.status = PaymentStatus.fromLabel(status);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getMaskedCard() {
        return maskedCard;
    }

    public void setMaskedCard(String maskedCard) {
        this.maskedCard = maskedCard;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void addRecords(List<Transaction> paymentItems) {
        // The list is created even when the argument is null, and the items are appended rather
        // than replacing earlier ones.
        if (records == null) {
            records = new ArrayList<>();
        }
        if (paymentItems != null) records.addAll(paymentItems);
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }


    public void setAmountOverride(double amountOverride) {
        this.amountOverride = amountOverride;
    }


    public void setNote(String note) {
        this.note = note;
    }

    public double getAmountDue() {
        return amountOverride == -1 ? amount : amountOverride;
    }

    public double getBalance() {
        // Subtracts only the settled sum. For example, with an amount of 20, no override and 10
        // settled, the balance is 10.
        return getAmountDue() - getOpenTotal();
    }

    public double getPaidTotal() {
        computeTotals();
        return paidTotal.doubleValue();
    }

    public double getOpenTotal() {
        computeTotals();
        return openTotal.doubleValue();
    }

    public List<Transaction> getUnpaidRecords() {
        computeTotals();
        return unpaidRecords;
    }

    public List<Transaction> getPaidRecords() {
        computeTotals();
        return paidRecords;
    }

    public List<Adjustment> getAdjustments() {
        return adjustments;
    }

    public void setAdjustments(List<Adjustment> adjustments) {
        this.adjustments = adjustments;
    }

    /**
     * Records marked as included in fees are ignored. All others go into unpaidRecords and
     * paidTotal, and the settled ones also go into openTotal and paidRecords. For example, net
     * amounts of 10 (settled), 5 (unsettled) and 3 (included in fees) give a paidTotal of 15 and
     * an openTotal of 10. The lists stay null when nothing qualifies.
     */
    private void computeTotals() {
        if(!totalsComputed) {
            paidTotal = BigDecimal.ZERO;
            openTotal = BigDecimal.ZERO;
            if (records != null) {
                for (Transaction item : records) {
                    if(!item.isIncludedInFees()) {
                        if (unpaidRecords == null) {
                            unpaidRecords = new ArrayList<>();
                        }
                        unpaidRecords.add(item);
                        paidTotal = paidTotal.add(item.getNetAmount());
                        if (item.isSettled()) {
                            openTotal = openTotal.add(item.getNetAmount());
                            if (paidRecords == null)
                                paidRecords = new ArrayList<>();
                            paidRecords.add(item);
                        }
                    }
                }
            }
            totalsComputed = true;
        }
    }


}
