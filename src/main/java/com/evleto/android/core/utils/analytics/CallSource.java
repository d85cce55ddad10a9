/*
 * Immutable pair that toParams turns into event params. Source is put even when null, and Item,
 * the item's name rather than the item, only when an item is present.
 */
package com.evleto.android.core.utils.analytics;

import com.evleto.android.core.model.MenuItem2;

/**
 * Where a phone call was started (a screen name), and the menu item it was about, if any.
 */
public class CallSource {

    private final String source;
    private final MenuItem2 item;

    public CallSource(String source, MenuItem2 item) {
        this.source = source;
        this.item = item;
    }

    public EventParams toParams() {
        EventParams params = new EventParams().put("Source", source);
        if (item != null) {
            params.put("Item", item.getName());
        }
        return params;
    }
}
