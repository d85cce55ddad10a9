/*
 * Looks up cached menu-option prices through a three-level map (catalog key, then selection id,
 * then choice id) and totals the options chosen in a Selection for a given quantity.
 */
package com.evleto.android.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for computing prices
 */
public class AmountCache {

    // catalog id, selection id, choice id, menu option
    private Map<String, Map<Integer, Map<Integer, MenuOption>>> cache = new HashMap<>();

    /**
     * Set the cache
     */
    public void setCache(Map<String, Map<Integer, Map<Integer, MenuOption>>> cache) {
        this.cache = cache;
    }

    /**
     * Find price from cache
     */
    public MenuOption findPrice(String catalogKey, Integer selId, Integer choiceId) {
        MenuOption option = null;
        // Each level is null-checked before the next lookup, so a missing catalog key or selection
        // id gives null instead of throwing.
        if (cache != null && cache.get(catalogKey) != null && cache.get(catalogKey).get(selId) != null) {
            option = cache.get(catalogKey).get(selId).get(choiceId);
        }
        return option;
    }

    /**
     * Each selected choice id is looked up again in the cache under the selection's ref id and the
     * given groupId. Choices with no cached entry, or of type NONE, add nothing to the total. Note
     * that getChoice must return non-null.
     */
    public double sumPrices(Selection selection, int qty, Integer groupId) {
        double amount = 0;
        for (Integer choiceId : selection.getSelections()) {
            MenuOption opt = selection.getChoice(choiceId);
            opt = findPrice(selection.getRef().getId(), groupId, opt.getId());
            if (opt != null && opt.getType() != MenuOption.OptionType.NONE) {
                amount += opt.priceFor(qty);
            }
        }
        return amount;
    }
}
