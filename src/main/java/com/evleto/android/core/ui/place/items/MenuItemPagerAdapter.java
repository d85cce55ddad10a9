/*
 * Pages through a list of menu items, creating one MenuItemView per page when the pager asks and
 * removing it when the page is destroyed. Each page gets the item's existing order line from the
 * selections map, or a new OrderLine when the map has none, plus the shared callbacks.
 * setPendingScroll records a position, rectangle and offset. When that page is next instantiated,
 * it submits and animates in from the rectangle, and the position is reset so this happens once.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;

import java.util.List;
import java.util.Map;

public class MenuItemPagerAdapter extends PagerAdapter {

    private List<MenuItem2> items;

    private Map<MenuItem2, OrderLine> selections;
    private ItemListController listener;
    private TransitionPanel panel;
    private OptionComparator scroller;
    private Currency options;
    private StockLookup itemConfig;

    /**
     * -1 means no entrance animation is pending.
     */
    private int pendingPosition = -1;
    private Rect pendingRect;
    private int pendingOffset;

    public MenuItemPagerAdapter(StockLookup itemConfig, List<MenuItem2> items, Map<MenuItem2, OrderLine> selections,
                                Currency options, ItemListController listener, TransitionPanel panel, OptionComparator scroller) {
        this.itemConfig = itemConfig;
        this.items = items;
        this.selections = selections;
        this.options = options;
        this.listener = listener;
        this.panel = panel;
        this.scroller = scroller;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        MenuItemView view = createPage(container.getContext(), position);
        container.addView(view);

        // The pending rectangle and offset stay set after this and are passed to every later
        // page's loadItem.
        if (pendingPosition != -1 && pendingPosition == position) {
            view.submit();
            view.animateIn(pendingRect, pendingOffset);
            pendingPosition = -1;
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((MenuItemView)object);
    }

    public void setPendingScroll(int position, Rect rect, int pendingOffset) {
        pendingPosition = position;
        pendingRect = rect;
        this.pendingOffset = pendingOffset;
    }

    private MenuItemView createPage(Context context, int position) {
        MenuItemView view = new MenuItemView(context);
        OrderLine selection = selections.get(items.get(position));
        // Editing is true only when the map holds a line for this item.
        boolean editing = selection != null;

        view.setCallbacks(options, listener, panel, scroller);
        // An item not being edited starts a new line, as MenuOptionsActivity does.
        view.loadItem(itemConfig, items.get(position), editing ? selection : new OrderLine(items.get(position), MenuItemLookup.getInstance()),
                editing, pendingRect, pendingOffset);

        // Tagged with its position; page 3 gets menu_item_pager3.
        view.setTag("menu_item_pager" + position);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
