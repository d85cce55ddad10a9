package com.evleto.android.core.cart;

import java.util.List;

/**
 * Contract used to get a callback when the cart has been loaded or updated.
 */
public interface CartListener {
    void onCartMessage(String message);
    /**
     * applyPromo carries the save flag from setResult; it is false when a listener is added after
     * the result is known.
     */
    void onCartUpdated(List<? extends LineItem> items, boolean applyPromo);
}
