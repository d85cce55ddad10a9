/*
 * Distinct power-of-two order bits; several combine in one int, and matches tests each.
 */
package com.evleto.android.core.model;

public enum OrderFlag {

    CANCELLED(1),
    DELIVERY(2),
    PICKUP(4),
    EXPRESS_LUNCH(8);

    private int mask;

    OrderFlag(int mask) {
        this.mask = mask;
    }

    public boolean matches(int value) {
        return (value & mask) != 0;
    }
}
