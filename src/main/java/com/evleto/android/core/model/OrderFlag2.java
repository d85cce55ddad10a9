/*
 * Bit values for Order2.flags. hasFlag is true when the given int shares any bit with the
 * constant, so NA, whose bit is zero, never tests true.
 */
package com.evleto.android.core.model;

public enum OrderFlag2 {
    NA(0),
    GROUP_ORDER(0x01),
    OBSOLETE_HAS_SPLIT_PAYMENTS(0x02),
    REQUIRE_CARD_PAYMENTS(0x04),
    ORGANIZER_IS_TREATING(0x10),
    EXPRESS_LUNCH_BETA(0x20);

    private int bit; // Bit corresponding to the flag

    OrderFlag2(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }

    public boolean hasFlag(int flags) {
        return (flags & this.bit) != 0;
    }
}
