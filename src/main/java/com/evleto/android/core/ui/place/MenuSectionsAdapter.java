package com.evleto.android.core.ui.place;

/**
 * Sections of the restaurant page as the section list shows them; a tap on a row opens the menu
 * at that section.
 */
public class MenuSectionsAdapter {

    /**
     * Told of the section row tapped (by its index) and of the list's scroll progress.
     */
    public interface OnSectionClickListener extends com.evleto.android.core.ui.place.sections.OnSectionClickListener {
    }
}
