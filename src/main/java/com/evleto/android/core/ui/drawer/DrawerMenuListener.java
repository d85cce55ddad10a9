/*
 * Routes every DrawerListener event to a navigation action through default methods, so an
 * implementing host supplies only closeDrawer and the action methods. Some routes differ from the
 * event names: account opens payment methods, restaurants open the current session, scan opens
 * orders, and both the hidden-settings entry and the header double tap open settings.
 */
package com.evleto.android.core.ui.drawer;

/**
 * The screens and pages the drawer opens, and which drawer event opens each.
 */
public interface DrawerMenuListener extends DrawerListener {

    /**
     * Called for every menu action request, through the onActionRequested default.
     */
    void closeDrawer();

    void openCurrentSession();

    void openOrderHistory();

    void openOrders();

    void shareApp();

    void openPaymentMethods();

    void openSettings();

    void sendFeedback();

    void openNutritionalInfo();

    void openContact();

    void openTerms();

    void openPrivacyPolicy();

    @Override
    default void onActionRequested() {
        closeDrawer();
    }

    @Override
    default void onAccountSelected() {
        openPaymentMethods();
    }

    @Override
    default void onRestaurantsSelected() {
        openCurrentSession();
    }

    @Override
    default void onOrderHistorySelected() {
        openOrderHistory();
    }

    @Override
    default void onScanSelected() {
        openOrders();
    }

    @Override
    default void onShareSelected() {
        shareApp();
    }

    @Override
    default void onFeedbackSelected() {
        sendFeedback();
    }

    @Override
    default void onNutritionSelected() {
        openNutritionalInfo();
    }

    @Override
    default void onHiddenSettingsSelected() {
        openSettings();
    }

    @Override
    default void onContactSelected() {
        openContact();
    }

    @Override
    default void onTermsSelected() {
        openTerms();
    }

    @Override
    default void onPrivacySelected() {
        openPrivacyPolicy();
    }

    /**
     * The hidden gesture opens the hidden settings, also while their drawer entry is off.
     */
    @Override
    default void onDoubleTap() {
        openSettings();
    }
}
