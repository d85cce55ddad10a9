/*
 * Adds a click callback carrying a position to the progress callback.
 */
package com.evleto.android.core.ui.place.sections;

import android.view.View;

public interface OnSectionClickListener extends ScrollCallback {
    void onClick(View view, int position);
}
