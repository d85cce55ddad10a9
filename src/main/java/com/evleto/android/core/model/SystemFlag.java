/*
 * Bit flags 1, 2 and 4; hasFlag(5) is true for USE_LOKKO_SYSTEM and IS_DISABLED.
 */
package com.evleto.android.core.model;

public enum SystemFlag {

    USE_LOKKO_SYSTEM(1),
    USE_GO4_SYSTEM(2),
    IS_DISABLED(4);

    private int mask;

    private SystemFlag(int mask) {
        this.mask = mask;
    }

    public boolean hasFlag(int value) {
         return (value & mask) != 0;
    }
}
