package com.evleto.android.core.ref;

import com.evleto.android.core.model.MenuItem2;

import java.io.Serializable;

/**
 * Looks up a menu item by its id. It is serializable so a DeferredRef can keep its resolver across
 * serialization.
 */
public interface ResourceResolver extends Serializable {

    /**
     * Resolves an item providing its id
     * @param id The unique identifier for the item
     * @return The item
     */
    MenuItem2 resolve(String id);
}
