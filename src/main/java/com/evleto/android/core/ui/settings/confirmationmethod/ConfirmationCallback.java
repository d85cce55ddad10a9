package com.evleto.android.core.ui.settings.confirmationmethod;

/**
 * Interface to send information from the confirmation view to the activity.
 */
public interface ConfirmationCallback {

    //Checks if the email prompt is needed.
    boolean isEmailPromptNeeded();

    //Notify that settings have been saved.
    void onSettingsSaved();

}
