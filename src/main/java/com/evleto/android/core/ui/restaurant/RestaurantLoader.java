/*
 * Loads a restaurant menu as a chain of Bolts tasks and hands the result out through one
 * TaskCompletionSource. loadMenu fetches the menu, waits for the table order, and applies its
 * discount and flags to the sections before caching them. If an enabled language is set, it loads
 * translations next, then fetches the stock lookup and, when the preference allows, a recommended
 * section. Each load captures its own cancellation token, and every stage checks that token. A
 * newer loadMenu or a call to cancel therefore stops older chains at their next check. The
 * LoadingListener hears false when a load starts and true once details arrive.
 */
package com.evleto.android.core.ui.restaurant;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;

public class RestaurantLoader {
    public static final String TAG = "e";

    private MenuRepository.CancelableMenuListener pendingRequest;
    /**
     * Read from the session when the loader is built, so a session must already exist at
     * construction time.
     */
    private SectionList menuCache = services().getRestaurant().getCache();
    private LoadingListener callback;
    /**
     * Replaced on every loadMenu; each load's continuations keep the token taken when that load
     * started.
     */
    private CancellationTokenSource cancelSource = new CancellationTokenSource();

    public RestaurantLoader() {
    }

    public void setCallback(LoadingListener callback) {
        this.callback = callback;
    }

    /**
     * Cancelling the source marks the current load's token, so each continuation that checks it
     * ends the chain, mostly by cancelling the returned task.
     */
    public void cancel() {
        cancelSource.cancel();

        if(pendingRequest != null) {
            pendingRequest.setCancel();
            pendingRequest = null;
        }
    }

    /**
     * setCallback must be called first, because the callback is used without a null check at the
     * very start.
     */
    public Task<Menu> loadMenu() {
        final TaskCompletionSource<Menu> completion = new TaskCompletionSource<>();

        callback.onLoadingChanged(false);

        // Cancels any earlier load before starting a new one. Only the latest call's chain can
        // then reach its result.
        cancelSource.cancel();
        cancelSource = new CancellationTokenSource();
        final CancellationToken loadToken = cancelSource.getToken();
        // A faulted menu task fails the returned task with the same error.
        services().getRestaurant().getMenu(loadToken).continueWith(new Continuation<Menu, Object>() {
            @Override
            public Object then(final Task<Menu> menuTask) {
                if(!menuTask.isCompleted() || menuTask.isFaulted() || menuTask.isCancelled()) {
                    if(menuTask.isFaulted()) {
                        completion.setError(menuTask.getError());
                    }

                    return null;
                }

                // The menu is only finished after the table order arrives, because its discount is
                // needed to build the sections.
                services().getPayment().awaitTable().continueWith(new Continuation<Order2, Void>() {
                    @Override
                    public Void then(final Task<Order2> task) {
                        // If cancellation was requested, the result is marked cancelled even when
                        // the table task itself succeeded.
                        if(!task.isCompleted() || task.isFaulted() || task.isCancelled() ||
                           loadToken.isCancellationRequested()) {
                            if(loadToken.isCancellationRequested()) {
                                completion.setCancelled();
                            } else if(task.isFaulted()) {
                                completion.setError(task.getError());
                            }

                            return null;
                        }

                        final Menu menu = menuTask.getResult();
                        // The sections depend on the table order's discount and on the combined
                        // flags of the primary order.
                        menu.applySections(task.getResult().getDiscount(), services().getPrimaryOrder().getCombinedFlags());
                        // The shared cache receives the sections before translations or stock data
                        // are added.
                        menuCache.setSections(menu.getSections());

                        CoreUtils.logDebug(TAG, "Sections loaded in menu: " + task.getResult().getId());

                        // Clear the recovery listener
                        services().getRestaurant().addRecoveryListener(null);

                        String tagline = services().getPrimaryOrder().getTagline();
                        LanguageSetting language = services().getTotals().findCard(tagline);
                        // A locale is used only when a language setting matches the tagline and is
                        // enabled. Otherwise localeCode stays null, and TextUtils.isEmpty treats
                        // that as empty.
                        String localeCode = (language != null && language.isEnabled()) ? language.getLocaleCode() : null;

                        if (!TextUtils.isEmpty(localeCode)) {
                            CancellationToken cancelToken = loadToken;

                            // The token also goes to continueWith, so in Bolts a cancelled load
                            // skips this continuation entirely.
                            services().getTranslator().loadTranslations(menu, localeCode, tagline, cancelToken).continueWith(new Continuation<Void, Object>() {
                                @Override
                                public Object then(Task<Void> task) {
                                    // A faulted translation still counts as completed and not
                                    // cancelled, so details load with the untranslated menu.
                                    if (task.isCompleted() && !task.isCancelled()) {
                                        loadRestaurantDetails(menu, completion, loadToken);
                                    }

                                    return null;
                                }
                            }, cancelToken);
                        } else {
                            loadRestaurantDetails(menu, completion, loadToken);
                        }

                        return null;
                    }
                });

                return null;
            }
        });

        return completion.getTask();
    }

    /**
     * The last stage of a load. It adds stock data, records the restaurant as viewed and resolves
     * the completion with the menu.
     */
    private void loadRestaurantDetails(final Menu menu, final TaskCompletionSource<Menu> completion,
            final CancellationToken cancelToken) {
        // Checked before the network call, so a load cancelled during translation makes no further
        // requests.
        if(cancelToken.isCancellationRequested()) {
            completion.setCancelled();
            return;
        }

        // Looks up item options by restaurant ids, the session's payment method and the totals'
        // restaurant.
        services().getRestaurant().getOptionsForItem(menu.getRestaurant().getRestaurantId(),
                menu.getRestaurant().getId(), services().getPaymentMethod(), services().getTotals().getRestaurant(),
                cancelToken).continueWith(new Continuation<StockLookup, Void>() {
            @Override
            public Void then(final Task<StockLookup> task) {
                if(task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    // Even a successful lookup is dropped if the load was cancelled while it ran.
                    if(cancelToken.isCancellationRequested()) {
                        completion.setCancelled();
                        return null;
                    }

                    menu.setLookup(task.getResult());

                    Restaurant restaurant = menu.getRestaurant();
                    services().getRestaurant().saveSetting(restaurant.getRestaurantId(), restaurant.getId());

                    Analytics.getInstance().track(AnalyticsEvent.VIEW_RESTAURANT, EventCategory.RESTAURANT, restaurant);
                    Crashlytics.setString(AnalyticsEvent.VIEW_RESTAURANT.toString(), restaurant != null ? restaurant.getName() : "");
                    AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.VIEW_RESTAURANT, new Bundle());

                    // Tells the listener loading is done before the optional recommended-section
                    // fetch, so the menu may resolve a little later.
                    callback.onLoadingChanged(true);

                    // Defaults to false, so the recommended section is only fetched when the
                    // preference has been set.
                    if(CoreManager.getPreferences().getBoolean("enable_recommended", false)) {
                        services().getRestaurant().getSections(menu).continueWith(new Continuation<MenuSection, Void>() {
                            @Override
                            public Void then(Task<MenuSection> task) {
                                if(task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                    // The recommended section goes at index 0, ahead of every
                                    // other section. If it fails, the plain menu is returned.
                                    menu.insertSection(task.getResult(), 0);
                                    completion.setResult(menu);
                                } else {
                                    completion.setResult(menu);
                                }

                                return null;
                            }
                        });
                    } else {
                        completion.setResult(menu);
                    }
                } else if(task.isFaulted()) {
                    callback.onLoadingChanged(true);
                    completion.setResult(menu);
                }

                return null;
            }
        });
    }

    /**
     * Fetched on every use, so each stage uses whichever session CoreManager holds at that moment.
     */
    private CheckoutScreen services() {
        return CoreManager.getInstance().getSession();
    }
}
