/*
 * Switches a menu between its own language and a translation, and remembers the language pair of
 * the last load. translateMenu records the change, then does one of three things: loads
 * translations, strips translators from the menu, the shared option lookup and every section, or
 * just saves the setting. It then fires UPDATE_TRANSLATION. loadTranslations starts one
 * published-items fetch for the menu, one for options and one per section, and applies each result
 * as it succeeds. Once all fetches finish, it tracks analytics and stores the selected setting.
 * The menu and primary order are read from the host on every call.
 */
package com.evleto.android.core.payment.session;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;

import java.util.ArrayList;
import java.util.List;

public class MenuTranslator {

    // fields
    private CheckoutScreen host;
    /**
     * These are set only by loadTranslations, and the getters report them only while the host menu
     * exists and is translatable, returning null otherwise.
     */
    private String menuLanguage, translatedLanguage;

    // constructor
    public MenuTranslator(CheckoutScreen host) {
        this.host = host;
    }

    public String getMenuLanguage() {
        Menu menu = getHost().getMenu();
        if (menu != null && menu.isTranslatable()) {
            return menuLanguage;
        }

        return null;
    }

    public String getTranslatedLanguage() {
        Menu menu = getHost().getMenu();
        if (menu != null && menu.isTranslatable()) {
            return translatedLanguage;
        }

        return null;
    }

    public Task<Void> translateMenu(final LanguageSetting setting, final CancellationToken token) {
        final Menu menu = getHost().getMenu();
        // The change is tracked before anything else, and the locale code is passed only when the
        // setting is enabled.
        LocaleUtils.trackTranslationChange(getHost(), setting.getLanguageCode(), setting.isEnabled() ?
                setting.getLocaleCode() : null, "Inside App");
        Task<Void> result;
        // Translation applies only when a menu and a primary order exist and the setting's
        // language code equals the primary order's tagline. For example, a matching enabled
        // setting goes to loadTranslations, a matching disabled one clears translators, and any
        // other setting is only saved.
        if (menu != null && getHost().getPrimaryOrder() != null && setting.getLanguageCode().equals(
                getHost().getPrimaryOrder().getTagline())) {
            if (setting.isEnabled()) {
                result = loadTranslations(menu, setting.getLocaleCode(),
                        getHost().getPrimaryOrder().getTagline(), token);
            } else {
                // Disabling removes the translator from the menu, the shared default lookup and
                // every section, and then records the setting as the selected one.
                menu.setTranslator(null);
                TranslationResolver.getInstance().setDefaultLookup(null);
                if (menu.getSections() != null) {
                    for (MenuSection section : menu.getSections()) {
                        section.applyTranslator(null);
                    }
                }
                getHost().getTotals().setSelectedCard(setting);
                // An already completed task keeps every branch returning a Task, so the
                // continuation below runs the same way on each path.
                Task.TaskCompletionSource completionSource = Task.create();
                completionSource.setResult((Void) null);

                result = completionSource.getTask();
            }
        } else {
            getHost().getTotals().saveCard(setting, true);
            Task.TaskCompletionSource completionSource = Task.create();
            completionSource.setResult((Void) null);

            result = completionSource.getTask();
        }

        // In Bolts a faulted task also counts as completed, so only cancellation stops the event.
        // Passing token means a cancelled token skips this continuation altogether.
        return result.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCompleted() && !task.isCancelled()) {
                    getHost().getConfig().trigger(EventType.UPDATE_TRANSLATION, setting);
                }

                return null;
            }
        }, token);
    }

    public Task<Void> loadTranslations(final Menu menu, final String translatedLang,
                                    final String menuLang, CancellationToken token) {
        List<Task<Void>> tasks = new ArrayList<>();

        // The language pair is stored before any fetch starts, so the getters report it even if a
        // fetch later fails or is cancelled.
        this.menuLanguage = menuLang;
        this.translatedLanguage = translatedLang;

        // Each fetch is keyed by the primary order's restaurant id and a kind string, so the host
        // must have a non-null primary order when this runs.
        tasks.add(getHost().getRestaurant().getPublishedItems(getHost().getPrimaryOrder().getRestaurantId(),
                "menu", "", translatedLang, token)
                .continueWith(new Continuation<DisplayContext, Void>() {
                    @Override
                    public Void then(Task<DisplayContext> task) {
                        // A result is applied only on clean success; a faulted or cancelled fetch
                        // leaves that target's current translator unchanged and does not stop the
                        // other fetches.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                            menu.setTranslator(task.getResult());
                        }

                        return null;
                    }
                }));

        tasks.add(getHost().getRestaurant().getPublishedItems(getHost().getPrimaryOrder().getRestaurantId(),
                "opts", "", translatedLang, token)
                .continueWith(new Continuation<DisplayContext, Void>() {
                    @Override
                    public Void then(Task<DisplayContext> task) {
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                            TranslationResolver.getInstance().setDefaultLookup(task.getResult());
                        }
                        return null;
                    }
                }));

        // Like translateMenu, this checks menu.getSections() for null.
        if (menu.getSections() != null) {
            // There is one fetch per section, keyed by the section source's transaction id, so a
            // menu with three sections starts five fetches in all.
            for (final MenuSection section : menu.getSections()) {
                tasks.add(getHost().getRestaurant().getPublishedItems(getHost().getPrimaryOrder().getRestaurantId(),
                        "sec", section.getSource().getTransactionId(), translatedLang, token)
                        .continueWith(new Continuation<DisplayContext, Void>() {
                            @Override
                            public Void then(Task<DisplayContext> task) {
                                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                                    section.applyTranslator(task.getResult());
                                }

                                return null;
                            }
                        }));
            }
        }

        // whenAll waits for every fetch. Because each per-fetch continuation returns normally, the
        // combined task usually completes, and then the analytics event and an enabled
        // LanguageSetting are recorded.
        return Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCompleted() && !task.isCancelled()) {
                    Analytics.getInstance().track(
                            AnalyticsEvent.VIEW_TRANSLATED_MENU,
                            EventCategory.CUSTOM,
                            new EventParams()
                                    .put("Translated to", LocaleUtils.getEnglishLanguageName(translatedLang))
                                    .put("Menu Language", LocaleUtils.getEnglishLanguageName(menuLang)));
                    LanguageSetting setting =
                            new LanguageSetting(getHost().getCart().getDisplayName(), menuLang, translatedLang, true);
                    getHost().getTotals().setSelectedCard(setting);
                }
                return null;
            }
        }, token);
    }

    private CheckoutScreen getHost() {
        return host;
    }
}
