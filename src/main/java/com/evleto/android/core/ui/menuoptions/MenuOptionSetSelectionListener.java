package com.evleto.android.core.ui.menuoptions;

import com.evleto.android.core.model.Selection;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;

/**
 * Interface for listening to all menu option set selection events.
 *
 */
public interface MenuOptionSetSelectionListener {

    /**
     * Called when a single option set is selected.
     *
     * @param selection The option set selection.
     * @param viewable  The view from which the selection came.
     */
    void onMenuOptionSetSelected(Selection selection, OptionScrollable viewable);

}
