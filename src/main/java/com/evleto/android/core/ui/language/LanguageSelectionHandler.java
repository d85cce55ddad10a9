/*
 * Handles a tap in the language picker by requesting a menu translation for the chosen language,
 * and closes the picker once that succeeds. Each tap builds a new LanguageSetting from the current
 * one, keeping its name and language code but replacing the locale code and enabled flag. The
 * request runs under a token from the CancellationProvider. onDismiss cancels through the same
 * provider, so closing the picker stops a pending translation.
 */
package com.evleto.android.core.ui.language;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import android.text.TextUtils;
import android.view.View;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.ui.widgets.ListPicker;
import com.lormevo.android.widgets.LoadingController;

import java.util.Locale;

public class LanguageSelectionHandler implements PickerDismissListener {

    private LanguageSetting translation;
    private ListPicker picker;
    private CancellationProvider listener;

    public LanguageSelectionHandler(LanguageSetting translation,
                                    ListPicker picker,
                                    CancellationProvider listener) {
        this.translation = translation;
        this.picker = picker;
        this.listener = listener;
    }

    /**
     * The id is the row id set in LanguagePickerDialog.show: an empty string for the disable row,
     * otherwise a language code.
     */
    @Override
    public boolean onItemClick(Object id, final View itemView) {
        LanguageSetting newTranslation;
        String newLocaleCode = (String) id;
        boolean isEnabled;

        // An empty id stands for turning the translation off
        if (TextUtils.isEmpty(newLocaleCode)) {
            isEnabled = false;
            // A disabled setting still carries a locale code, so the device language fills it in,
            // e.g. "en" on an English device.
            newLocaleCode = Locale.getDefault().getLanguage();
        } else {
            isEnabled = true;
        }

        if (itemView instanceof LoadingController) {
            ((LoadingController) itemView).showLoading();
        }

        newTranslation = new LanguageSetting(
                translation.getName(),
                translation.getLanguageCode(),
                newLocaleCode,
                isEnabled);

        // With the providers in this package, getting a source cancels the one handed out before,
        // so a second tap stops the first tap's translation.
        final CancellationToken token = listener.getCancellationTokenSource().getToken();
        CoreManager.getInstance().getSession().getTranslationManager()
                .translateMenu(newTranslation, token)
                .continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) {
                        // Only success dismisses the picker, which in turn calls onDismiss; a
                        // faulted request leaves the picker open.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                            picker.dismiss();
                        }

                        if (itemView instanceof LoadingController) {
                            ((LoadingController) itemView).hideLoading(null);
                        }

                        return null;
                    }
                }, token);

        return true;
    }

    /**
     * In the providers here, getCancellationTokenSource itself cancels the previous source, so the
     * pending request is cancelled first and the freshly made source is then cancelled as well.
     */
    @Override
    public void onDismiss() {
        listener.getCancellationTokenSource().cancel();
    }
}
