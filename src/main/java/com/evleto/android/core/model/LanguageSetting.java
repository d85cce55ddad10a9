/*
 * Holds one language option: a display name, a language code, a locale code and an enabled switch,
 * with helpers that turn the codes into names shown in the device's default locale.
 */
package com.evleto.android.core.model;

import java.util.Locale;

public class LanguageSetting {

    private String name; // Friendly name
    private String languageCode; // language code
    private String localeCode; // locale code

    private boolean enabled;


    public LanguageSetting() {
    }

    public LanguageSetting(String name, String languageCode, String localeCode, boolean enabled) {
        this.name = name;
        this.languageCode = languageCode;
        this.localeCode = localeCode;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Builds a Locale from the stored code and asks for its language name in the default locale,
     * so the text follows the device's language setting.
     */
    public String getLanguageDisplayName() {
        Locale temp = new Locale(languageCode);

        return temp.getDisplayLanguage(Locale.getDefault());
    }

    /**
     * This also calls getDisplayLanguage, so it returns a language name built from localeCode, not
     * a country or region name.
     */
    public String getLocaleDisplayName() {
        Locale temp = new Locale(localeCode);
        return temp.getDisplayLanguage(Locale.getDefault());
    }
}
