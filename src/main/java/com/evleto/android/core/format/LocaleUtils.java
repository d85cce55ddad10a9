/*
 * Decides when menu translation is offered, looks up language names and codes through the
 * platform's available locales, and stores per-screen language settings while reporting each
 * change to analytics.
 */
package com.evleto.android.core.format;

import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;

import java.util.Locale;

public class LocaleUtils {
  
  /**
   * True when the enable_translations preference is set, or when the code is a foreign language
   * with no saved setting on this screen and no restaurant is selected.
   */
  public static boolean isTranslationEnabled(String localeCode, CheckoutScreen screen) {
    boolean langSupported = false;
    if(isForeignLanguage(localeCode)) {
      LanguageSetting setting = screen.getTotals().findCard(localeCode);
      if(setting == null) {
        langSupported = true;
      }
    }
    return CoreManager.getBooleanPref("enable_translations", false) || (langSupported && !CoreManager.getInstance().hasRestaurantSelected());
  }

  /**
   * Returns the language of the first available locale whose country matches ignoring case, or an
   * empty string when none matches.
   */
  public static String getLanguageForCountry(String switchCountry) {
    String result = "";
    Locale[] locales = Locale.getAvailableLocales();
    for(Locale locale : locales) {
      if(locale.getCountry().equalsIgnoreCase(switchCountry)) {
        result = locale.getLanguage();
        break;
      }
    }
    return result;
  }

  /**
   * The argument is compared against each available locale's language code, ignoring case.
   */
  public static boolean isKnownLanguage(String country) {
    boolean result = false;
    Locale[] locales = Locale.getAvailableLocales();
    for(Locale locale : locales) {
      if(locale.getLanguage().equalsIgnoreCase(country)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static String getLanguageName(String localeCode) {
    // A null or empty code falls back to the default locale; the name is given in the default
    // locale's language.
    Locale global = TextUtils.isEmpty(localeCode) ? Locale.getDefault() : new Locale(localeCode);
    return global.getDisplayLanguage(Locale.getDefault());
  }

  public static String getEnglishLanguageName(String localeCode) {
    Locale global = TextUtils.isEmpty(localeCode) ? Locale.getDefault() : new Locale(localeCode);
    return global.getDisplayLanguage(new Locale("en"));
  }

  /**
   *
   * @param localeCode the source language of the translation
   * @param regionCode the language to translate into
   * @param screen the screen to which the changes are to be applied
   * */
  public static void enableTranslation(String localeCode, String regionCode, CheckoutScreen screen) {

    LanguageSetting positive = new LanguageSetting(screen.getCart().getDisplayName(),
            localeCode,
            regionCode,
            true);
    // Tracking runs before the save so trackTranslationChange still finds the previous setting for
    // localeCode.
    trackTranslationChange(screen, localeCode, regionCode, "Menu Page");
    screen.getTotals().saveCard(positive, false);
  }

  public static void resetTranslation(String localeCode, CheckoutScreen screen) {
    LanguageSetting negative = new LanguageSetting(screen.getCart().getDisplayName(),
            localeCode,
            Locale.getDefault().getLanguage(),
            false);

    // A null target language is reported as not translated, with an empty new language.
    trackTranslationChange(screen, localeCode, null, "Menu Page");

    screen.getTotals().saveCard(negative, false);
  }

  public static void setReadOnlyTranslation(CheckoutScreen screen) {
    LanguageSetting negative = new LanguageSetting(screen.getCart().getDisplayName(),
            "ro",
            Locale.getDefault().getLanguage(),
            false);
    // Only selects the setting, marked disabled with a fixed locale code; unlike the two methods
    // above, nothing is saved and no event is tracked.
    screen.getTotals().setSelectedCard(negative);
  }

  public static void trackTranslationChange(CheckoutScreen screen, String fromLang, String toLang, String caller) {
    LanguageSetting existing = null;
    existing = screen.getTotals().findCard(fromLang);

    boolean oldTranslation = false;
    // Counts as previously translated only when a setting exists for fromLang and is enabled;
    // otherwise the prior language is reported empty.
    if(existing != null && existing.isEnabled()) {
      oldTranslation = true;
    }
    Analytics.getInstance().track(AnalyticsEvent.TRANSLATION_STATUS_CHANGE,
            EventCategory.CUSTOM,
            new EventParams()
                    .put("Previously Translated", String.valueOf(oldTranslation))
                    .put("Prior Language", oldTranslation ? getEnglishLanguageName(existing.getLocaleCode()) : "")
                    .put("New Translated", String.valueOf(!TextUtils.isEmpty(toLang)))
                    .put("New Language", !TextUtils.isEmpty(toLang) ? getEnglishLanguageName(toLang) : "")
                    .put("Source", caller)
    );
  }

  private static boolean isForeignLanguage(String localeCode) {
    // Comparison with the default language is exact and case-sensitive, so a code differing only
    // in case counts as foreign.
    return !TextUtils.isEmpty(localeCode) && !Locale.getDefault().getLanguage().equals(localeCode);
  }
}
