/*
 * Lets the adapter bind item cards and read the rectangle their open animation starts from.
 */
package com.evleto.android.core.ui.place.items;

import android.graphics.Rect;

import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.StockLookup;

public interface ItemBindable {

    void bind(MenuItem2 item, StockLookup formatter);

    Rect getAnimationTarget();

}
