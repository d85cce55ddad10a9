/*
 * Holds one order entry for an account: amounts, discount, notes, tags and a transaction history
 * whose last entry overrides the computed amounts. UserAccount.addOrder sets the label to the
 * account id before storing an order.
 */
package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Order3 implements Serializable {

    private String id;
    private String label;

    private Booking booking;

    private double amount;
    private double discount;

    private String notes;
    private List<String> tags;
    private List<String> attachments;

    private List<Transaction> history;

    private String couponCode;
    private List<String> members;

    /**
     * History starts as an empty list, so the amount getters can call isEmpty without a null
     * check.
     */
    public Order3() {
        history = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Creates an empty Booking on first access and keeps it, so callers such as
     * UserAccount.addOrder can read the guest name without a null check.
     */
    public Booking getBooking() {

        if (booking == null) {
            booking = new Booking();
        }

        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Appends the entries in order; the last one appended becomes the source for getDiscount and
     * getDueAmount.
     */
    public void addHistory(List<Transaction> history) {
        this.history.addAll(history);
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public List<Transaction> getHistory() {
        return history;
    }

    /**
     * With any history the stored discount is ignored and the last transaction's amount is
     * returned, the same value getDueAmount gives.
     */
    public double getDiscount() {

        double residual = discount;

        // the last entry in the history holds
        // the most up to date value
        if (!history.isEmpty()) {

            Transaction t = history.get(history.size() - 1);
            residual = t.getAmount().doubleValue();
        }

        return residual;
    }

    /**
     * Without history it returns amount minus discount, so 50 and 10 give 40; with history the
     * last transaction's amount replaces that.
     */
    public double getDueAmount() {

        double residual = amount - discount;

        // the last entry in the history holds
        // the most up to date value
        if (!history.isEmpty()) {

            Transaction t = history.get(history.size() - 1);
            residual = t.getAmount().doubleValue();
        }

        return residual;
    }

    /**
     * Both branches call getDueAmount, so the result equals getDueAmount whatever the discount.
     */
    public double getPayableAmount() {

        double payable = this.discount > 0
                ? getDueAmount()
                : getDueAmount();

        return payable;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * The accounts the coupon was given to.
     */
    public void setMembers(List<String> members) {
        this.members = members;
    }
}
