/*
 * Holds a double value with an int count as public fields and no logic.
 */
package com.evleto.android.core.data;

public class Measurement {

    public double value;

    public int count;
}
