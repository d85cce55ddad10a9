package com.evleto.android.core.cart;

/**
 * Line with an id, code, name, amount and promotion type
 */
public interface LineItem {

    String getId();
    /**
     * Compared with equals in sumForUser, so a null code throws when summing for an account.
     */
    String getCode(); // Compared against a user account's id
    String getName();
    double getAmount();

    /**
     * Merging adds amounts in place, so implementations must keep the stored amount mutable.
     */
    void setAmount(double amount); // Used when merging lines

    CartItem.PromotionType getType();
}
