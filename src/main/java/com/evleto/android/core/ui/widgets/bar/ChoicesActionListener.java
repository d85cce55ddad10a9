/*
 * Callbacks for the action bar; shouldRestartApp's result sets the favourites icon's selection.
 */
package com.evleto.android.core.ui.widgets.bar;

public interface ChoicesActionListener {
    boolean shouldRestartApp();
    void onInfoClick();
    void onCartClick();
    void onGroupOrderClick();
}
