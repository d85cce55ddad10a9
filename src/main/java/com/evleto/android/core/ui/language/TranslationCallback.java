/*
 * Declares one method, onTranslationSelected, taking a LanguageSetting.
 */
package com.evleto.android.core.ui.language;

import com.evleto.android.core.model.LanguageSetting;

public interface TranslationCallback {
    void onTranslationSelected(LanguageSetting language);
}
