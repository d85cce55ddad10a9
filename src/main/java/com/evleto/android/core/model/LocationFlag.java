package com.evleto.android.core.model;

/**
 * Location settings stored as bit flags
 */
public enum LocationFlag {

    /**
     * Flags are stored as bits in an int mask; each value must use a distinct bit.
     */
    GEOLOCATION_EDITS(0x01);

    private int bit; // Bit corresponding to the flag

    LocationFlag(int flag) {
        this.bit = flag;
    }

    public int getBit() {
        return bit;
    }

    public boolean hasFlag(int flags) {
        return (flags & this.bit) != 0;
    }
}
