/*
 * Callback through which location lists report the product the user tapped.
 */
package com.evleto.android.core.ui.reservation;

import com.evleto.android.core.model.Product;

public interface LocationSelectListener {
    void onLocationSelected(Product location);
}
