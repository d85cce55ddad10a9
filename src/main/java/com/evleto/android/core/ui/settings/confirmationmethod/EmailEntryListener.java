package com.evleto.android.core.ui.settings.confirmationmethod;

/**
 * Listener for actions from the EmailEntryDialog
 */
public interface EmailEntryListener {
    /**
     * Called on the cancel button and when the dialog is dismissed.
     */
    void onCancelled();

    /**
     * Receives the address only after it passed validation.
     */
    void onEmailSubmitted(String emailAddress);
}
