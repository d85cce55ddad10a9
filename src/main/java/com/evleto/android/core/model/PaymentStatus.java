/*
 * Lists payment states with their text labels and maps a label back to its constant, falling back
 * to NA.
 */
package com.evleto.android.core.model;

public enum PaymentStatus {

    NA("N/A"),
    NEW("NEW"),
    OPEN("OPEN"),
    PENDING("PENDING"),
    CONFIRMED("CONFIRMED"),
    REFUNDED("REFUNDED"),
    CANCELLED("CANCELLED"),
    REJECTED("REJECTED");

    private String label;

    PaymentStatus(String string) {
        this.label = string;
    }

    public String getLabel() {
        return this.label;
    }

    public static PaymentStatus fromLabel(String name) {
        PaymentStatus status = NA;
        for (PaymentStatus item : PaymentStatus.values()) {
            // The match is exact and case-sensitive, so "confirmed" and null both give NA.
            if (item.getLabel().equals(name)) {
                status = item;
                break;
            }
        }
        return status;
    }
}
