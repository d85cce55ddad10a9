/*
 * Groups the results of one search: offers and requests as lists of LineItem subtypes, and stores
 * as Order3 entries. All are public and may be null.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.model.Order3;

import java.util.List;

public class SearchResults {

    public List<? extends LineItem> offers;

    public List<? extends LineItem> requests;

    public List<Order3> stores;

}
