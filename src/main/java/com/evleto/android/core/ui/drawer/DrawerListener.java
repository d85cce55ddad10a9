/*
 * Callback contract between the drawer content and its host, with one method per menu entry plus
 * the close request and the header gesture.
 */
package com.evleto.android.core.ui.drawer;

/**
 * Events of the drawer content for its host. Menu entries first ask for the drawer to close
 * (onActionRequested); their own event follows once it is closed.
 */
public interface DrawerListener {

    void onActionRequested();

    void onAccountSelected();

    void onRestaurantsSelected();

    void onOrderHistorySelected();

    void onScanSelected();

    void onShareSelected();

    void onFeedbackSelected();

    void onNutritionSelected();

    void onHiddenSettingsSelected();

    void onContactSelected();

    void onTermsSelected();

    void onPrivacySelected();

    /**
     * Two double taps in a row on the drawer header.
     */
    void onDoubleTap();
}
