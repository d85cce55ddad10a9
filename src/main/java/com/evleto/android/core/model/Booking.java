package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Reservation details for an order. Party size and priority can only be written, because this
 * class has no getters for them.
 */
public class Booking implements Serializable {
    private String guestName;
    private String notes;
    /**
     * Stored as the caller's Date reference, so later changes to that object show up here.
     */
    private Date bookingDate;
    private String status;
    private int partySize;
    /**
     * Defaults to 0 unless a caller sets another value.
     */
    private int priority = 0;

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(Date bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPartySize(int partySize) {
        this.partySize = partySize;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /*
     * A coupon's details under the names the coupon code uses, on the fields the coupon parser
     * fills: "id" in guestName, "name" in notes, "desc" in status and "expDate" in bookingDate.
     */

    public String getId() {
        return guestName;
    }

    public String getName() {
        return notes;
    }

    public String getDescription() {
        return status;
    }

    public Date getExpDate() {
        return bookingDate;
    }
}
