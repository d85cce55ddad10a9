/*
 * Loads an Order3 by slug as a cancellable bolts Task, with an optional refresh.
 */
package com.evleto.android.core.ui.widgets;

import bolts.CancellationToken;
import bolts.Task;

import com.evleto.android.core.model.Order3;

public interface ItemLoader {
    Task<Order3> load(String slug, boolean refresh, CancellationToken ct);

}
