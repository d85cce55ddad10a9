/*
 * Carries an amount with a flag for whether it is taxable; amount is a Double and may be null.
 */
package com.evleto.android.core.data;

public class PriceInfo {

    public boolean taxable;
    public Double amount;

}
