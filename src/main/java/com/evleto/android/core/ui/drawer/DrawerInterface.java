/*
 * Adapter of DrawerListener for hosts that only need to react when the drawer content asks for an
 * action. Every entry event is a no-op, and onActionRequested is forwarded to runPendingAction,
 * the one method a subclass must implement.
 */
package com.evleto.android.core.ui.drawer;

/**
 * Drawer listener that only closes the drawer when an entry asks for it; the entries themselves
 * do nothing.
 */
public abstract class DrawerInterface implements DrawerListener {

    /**
     * Closes the drawer, so that the pending action of the drawer content runs.
     */
    public abstract void runPendingAction();

    /**
     * Entry events that follow the close are dropped here; a subclass overrides the ones it needs.
     */
    @Override
    public void onActionRequested() {
        runPendingAction();
    }

    @Override
    public void onAccountSelected() {
    }

    @Override
    public void onRestaurantsSelected() {
    }

    @Override
    public void onOrderHistorySelected() {
    }

    @Override
    public void onScanSelected() {
    }

    @Override
    public void onShareSelected() {
    }

    @Override
    public void onFeedbackSelected() {
    }

    @Override
    public void onNutritionSelected() {
    }

    @Override
    public void onHiddenSettingsSelected() {
    }

    @Override
    public void onContactSelected() {
    }

    @Override
    public void onTermsSelected() {
    }

    @Override
    public void onPrivacySelected() {
    }

    @Override
    public void onDoubleTap() {
    }
}
