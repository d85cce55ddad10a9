package com.evleto.android.core.ui.menuoptions;

import com.evleto.android.core.model.Selection;

import java.util.Map;

/**
 * Interface for listening to all option selection events.
 *
 */
public interface OptionsSelectionListener {

    /**
     * Called when a set of options is selected.
     *
     * @param selections The option ids to option selections.
     */
    void onOptionsSelectionChanged(Map<String, Selection> selections);

}
