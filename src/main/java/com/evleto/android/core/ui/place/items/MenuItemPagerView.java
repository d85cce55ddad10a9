/*
 * Pager of item pages that its adapter builds from a list of items. setupPager must run first: it
 * maps the edited order line to the selected item, gives the adapter the starting bounds for the
 * opening scroll, then sets the adapter and jumps to the selected page. The other methods find the
 * current page by its view tag. They forward the dismiss check, the closing animation and a
 * language change to it.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.evleto.android.core.format.CurrencyProvider;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through the items of a section, one MenuItemView each; the chosen item opens first, from
 * the bounds it was tapped in.
 */
public class MenuItemPagerView extends ViewPager {

    public MenuItemPagerView(Context context) {
        this(context, null);
    }

    public MenuItemPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The given line is the order line being edited for the selected item, or null for a new one.
     */
    public void setupPager(StockLookup menu, List<MenuItem2> items, int selected, OrderLine line,
                           MenuItemFooterView footerView, TransitionPanel panel,
                           OptionComparator optionComparator, Rect startBounds, int itemWidth) {
        // Only the selected item can carry an existing line, and every other item starts with
        // none; keys rely on MenuItem2's equals and hashCode.
        Map<MenuItem2, OrderLine> selections = new HashMap<>();
        if (line != null) {
            // When a line is given, selected must be a valid index into items, or get throws.
            selections.put(items.get(selected), line);
        }
        MenuItemPagerAdapter adapter = new MenuItemPagerAdapter(menu, items, selections,
                CurrencyProvider.getInstance().getCurrency(), footerView, panel, optionComparator);
        // Set before setAdapter, so the adapter holds it before the pager builds any page.
        adapter.setPendingScroll(selected, startBounds, itemWidth);
        setAdapter(adapter);
        // False jumps straight to the page with no smooth scroll.
        setCurrentItem(selected, false);
    }

    public MenuItemView getMenuItemAt(int position) {
        // Looks up the child tagged "menu_item_pager" plus the position, for example
        // "menu_item_pager3"; the result is null when that page is not built.
        return (MenuItemView) findViewWithTag("menu_item_pager" + position);
    }

    public MenuItemView getCurrentMenuItem() {
        return getMenuItemAt(getCurrentItem());
    }

    /**
     * Takes the current item back to the given bounds; the callback runs when it is there.
     */
    public void positionCurrentItem(Rect bounds, int itemWidth, Runnable callback) {
        MenuItemView current = getCurrentMenuItem();
        if (current != null) {
            // With no current page the callback still runs, at once, so the caller's next step is
            // not lost.
            current.animateOut(bounds, itemWidth, callback);
        } else if (callback != null) {
            callback.run();
        }
    }

    public boolean canDismiss() {
        MenuItemView current = getCurrentMenuItem();
        // False whenever the current page is not found.
        return current != null && current.canDismiss();
    }

    public boolean isAnimating() {
        MenuItemView current = getCurrentMenuItem();
        return current != null && current.isAnimating();
    }

    public void onTranslationSelected(LanguageSetting setting) {
        // Only pages currently built as children are updated.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MenuItemView) {
                ((MenuItemView) getChildAt(i)).onTranslationSelected(setting);
            }
        }
    }
}
