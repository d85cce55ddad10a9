package com.evleto.android.core.ui.home;

/**
 * Something that can be reloaded
 *
 */
public interface Reloadable {
    /**
     * Loads the content again from scratch.
     */
    void reload();
}
