package com.evleto.android.core.ui.menuoptions;

/**
 * Listener interface for price changes.
 *
 */
public interface PriceChangeListener {

    /**
     * Receives the change in price, not the new total.
     */
    void onPriceChanged(double priceChange);

}
