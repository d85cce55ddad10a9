/*
 * Contract the delete-account view calls to verify the password, request deletion, decide which
 * screens to show, and react to button presses.
 */
package com.evleto.android.core.ui.settings.deleteAccount;

import bolts.Task;

public interface DeleteAccountPresenter {

    Task<Boolean> verifyPassword(String password);

    boolean isPasswordRequired();

    Task<Boolean> requestDeletion(String password);

    boolean isConfirmRequired();

    void onMessageDone();

    void onBrandedContinue();

    boolean isBrandedWarning();

}
