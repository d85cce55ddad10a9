/*
 * Holds one contact's name, email, note and two flags, cash and primary, each filled in through
 * its setter; the only derived value is availability, which either flag is enough to grant.
 */
package com.evleto.android.core.data;

public class ContactInfo {

    private String name;
    private String email;
    private boolean cash;
    private boolean primary;
    private String note;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCash(boolean cash) {
        this.cash = cash;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * True when cash or primary is set; with both false, which is the default, the contact counts
     * as unavailable.
     */
    public boolean isAvailable() {
        return cash || primary;
    }
}
