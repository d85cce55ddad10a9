/*
 * Drives the horizontal pager of menu item detail pages. It shows a given item list from a chosen
 * index and keeps the session's selected item, the panel title and the footer in step as the user
 * swipes. It also reports each newly shown item to analytics. The constructor links the footer
 * back to this controller, subscribes to translation updates and installs the page listener. show
 * must run before any swipe, because the listener and updateTitle index into the list that show
 * stores. destroy releases the translation subscription taken in the constructor.
 */
package com.evleto.android.core.ui.place.items;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.ui.options.SelectionCheck;
import com.evleto.android.core.ui.widgets.Dismissible;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.appboy.AppboyHelper;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.Destroyable;

import java.util.List;

/**
 * Answers the selection and readiness checks from the current item page, and the dismissal and
 * animation checks from the pager view.
 */
public class MenuItemPagerController implements SignalBus.SignalListener, SelectionCheck, Dismissible, Destroyable {

    private MenuItemPagerView pagerView;
    /**
     * Holds the TransitionPanel passed to the constructor; it is used here only to set the title.
     */
    private TransitionPanel selectionListener;
    private StockLookup menu;
    private List<MenuItem2> items;
    /**
     * Holds the itemWidth given to show, which scrollTo reuses when it positions the current item.
     */
    private int padding;
    private MenuItemFooterView footerView;

    public MenuItemPagerController(MenuItemPagerView pagerView, MenuItemFooterView footerView,
                                   TransitionPanel transitionPanel, final ItemSelectListener listener) {
        this.pagerView = pagerView;
        this.selectionListener = transitionPanel;
        this.footerView = footerView;
        // Gives the footer this controller, so the footer can call back into it.
        footerView.setOptionsLayoutController(this);

        // Registers for UPDATE_TRANSLATION so onSignalTriggered runs when the language changes;
        // destroy must later remove this registration.
        getSandBox().getConfig().subscribeObject(EventType.UPDATE_TRANSLATION, this, this);

        pagerView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The page at position and the one after it are the only two views that move
                // during a scroll, so both are notified.
                MenuItemView current = pagerView.getMenuItemAt(position);
                MenuItemView next = pagerView.getMenuItemAt(position + 1);

                if (current != null) {
                    // The current page gets an offset from 0 to 1 and the next page gets the same
                    // offset less one, from -1 to 0. Halfway through a swipe, positionOffset 0.5
                    // gives the current page 0.5 and the next page -0.5.
                    current.onPageScrolled2(-1, positionOffset);
                }
                // The next view can be null, for example on the last page, so it is skipped then.
                if (next != null) {
                    next.onPageScrolled2(-1, positionOffset - 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                SectionList sectionList = getSandBox().getRestaurant().getCache();
                // When the session has no selected entry, or it is not selectable, nothing below
                // runs: the footer, title, selection, listener and analytics all stay as they
                // were.
                if (sectionList.getSelected() == null || !sectionList.getSelected().isSelectable()) {
                    return;
                }

                MenuItemView currentMenuItem = pagerView.getCurrentMenuItem();
                if (currentMenuItem != null) {
                    // Syncs the footer to the state of the page that is now current, passing its
                    // item and whether that state is unchanged.
                    final MenuItemView.ViewState state = currentMenuItem.buildState(true);
                    footerView.setSelection(state.item, !state.changed);
                    footerView.createAnimation(state);
                    currentMenuItem.updateContentWidth();
                }
                // The position indexes items directly, so pager pages must match the list given to
                // show one to one.
                MenuItem2 newItem = items.get(position);
                updateTitle(position);
                // The session cache is updated before the outside listener runs, so a listener
                // such as SectionPager.onItemSelected reads the new selection from the cache.
                sectionList.setSelected(newItem);
                if (listener != null) {
                    listener.onItemSelected(newItem);
                }

                // Finds the item's index within its parent section, which is sent with the view
                // event.
                int index = sectionList.indexWithin(newItem, newItem.getParentSection(true));

                Analytics.getInstance().track(AnalyticsEvent.VIEW_MENU_ITEM,
                        EventCategory.ITEM, newItem, index);

                AnalyticsTracker.getInstance().trackItem(AnalyticsTracker.AnalyticsEvent.VIEW_ITEM,
                        newItem);
                AppboyHelper.logAttribute(newItem);
                Crashlytics.setString(AnalyticsEvent.VIEW_MENU_ITEM.toString(), newItem.getName());

            }
        });
    }

    /**
     * Stores the menu, the items and the item width, marks items[selected] as the session
     * selection, builds the pager pages and sets the title. selected must be a valid index into
     * items.
     */
    public void show(StockLookup menu,
                     List<MenuItem2> items, int selected, OrderLine line,
                     OptionComparator optionComparator, Rect startBounds, int itemWidth) {
        this.menu = menu;
        this.items = items;
        this.padding = itemWidth;

        CheckoutScreen screen = getSandBox();
        // Sets the starting item as the session selection, the same state that onPageSelected
        // updates on each later swipe.
        screen.getRestaurant().getCache().setSelected(items.get(selected));

        pagerView.setupPager(menu, items, selected, line, footerView, selectionListener,
                optionComparator, startBounds, itemWidth);
        updateTitle(selected);
    }

    /**
     * Moves the current item page into destBounds using the width stored by show, and passes
     * runnable on to the pager view.
     */
    public void scrollTo(Rect destBounds, Runnable runnable) {
        pagerView.positionCurrentItem(destBounds, padding, runnable);
    }

    @Override
    public boolean isSelectable() {
        return pagerView.getCurrentMenuItem().isSelectable();
    }

    @Override
    public boolean isReady() {
        return pagerView.getCurrentMenuItem().isReady();
    }

    @Override
    public boolean canDismiss() {
        return pagerView.canDismiss();
    }

    @Override
    public boolean isAnimating() {
        return pagerView.isAnimating();
    }

    private CheckoutScreen getSandBox() {
        // The session is looked up from the CoreManager singleton on each call rather than kept in
        // a field.
        return CoreManager.getInstance().getSession();
    }

    @Override
    public void onSignalTriggered(EventType eventType, Object... objects) {
        // Expects the first signal argument to be the new LanguageSetting. The title is rebuilt
        // afterwards because section names depend on the language.
        pagerView.onTranslationSelected((LanguageSetting) objects[0]);
        updateTitle(pagerView.getCurrentItem());
    }

    @Override
    public void destroy() {
        getSandBox().getConfig().unsubscribeObject(EventType.UPDATE_TRANSLATION, this);
    }

    /**
     * Shows the name of the nearest visible parent node of items[position] as the panel title;
     * position must be within items.
     */
    private void updateTitle(int position) {
        SectionList l = getSandBox().getRestaurant().getCache();
        MenuNode visibleParent = l.findVisibleParent(items.get(position));
        selectionListener.setTitle(visibleParent.getName());
    }

    /**
     * Called after each swipe to a new item, once the session's selection has been updated.
     */
    public interface ItemSelectListener {
        void onItemSelected(MenuItem2 item);
    }

}
