package com.evleto.android.core.ui.home;

/**
 * Callback interface for Translate URl View
 *
 */
public interface TranslateUrlCallback {
    /**
     * Called when the user refuses translation.
     */
    void onSkip();

    /**
     * Receives the language code chosen in the picker.
     */
    void onLanguageSelected(String languageCode);

    void onDone();
}
