/*
 * Hosts the menu item detail screen: a frame inflated from a layout holding a header, a footer and
 * an item pager. Its behaviour is delegated to a MenuItemPagerController that bind creates.
 * scrollTo, canDismiss, isAnimating and window detachment all go through that controller, so bind
 * must come first. When the view leaves its window, the controller's translation subscription is
 * released. The header's close button forwards to the caller's dismiss listener.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.restaurant.DismissListener;
import com.evleto.android.core.ui.widgets.Dismissible;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

public class MenuItemPanel extends FrameLayout implements Dismissible {

    private MenuItemPagerController pagerController;
    private MenuItemHeaderView headerView;
    private MenuItemFooterView footerView;

    public MenuItemPanel(Context context) {
        this(context, null);
    }

    public MenuItemPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItemPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this frame as the root attaches the layout's children directly, so the
        // header and footer can be found by id right away.
        LayoutInflater.from(context).inflate(R.layout.menu_items, this);
        headerView = (MenuItemHeaderView) findViewById(R.id.mi_header);
        footerView = (MenuItemFooterView) findViewById(R.id.mi_footer);
    }

    public void bind(StockLookup menu, List<MenuItem2> items, int selected, OrderLine line,
                     MenuItemPagerController.ItemSelectListener itemSelectListener,
                     OptionComparator optionComparator, final DismissListener dismissListener,
                     Rect startBounds, int itemWidth) {
        // Each bind creates a new controller. The header is passed in as the title panel, so
        // swipes update its title.
        pagerController = new MenuItemPagerController((MenuItemPagerView) findViewById(R.id.mi_menu_items),
                footerView, headerView, itemSelectListener);

        // Fills the pager and selects the starting item; this happens only after the controller
        // has wired its listeners.
        pagerController.show(menu, items, selected, line, optionComparator, startBounds, itemWidth);

        ImageView closeButton = (ImageView) headerView.findViewById(R.id.mi_close_btn);
        // A debounced listener is used for the close button; a null dismiss listener makes the
        // click do nothing.
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        closeButton.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_close));
    }

    public void scrollTo(Rect bounds, Runnable runnable) {
        pagerController.scrollTo(bounds, runnable);
    }

    @Override
    public boolean canDismiss() {
        return pagerController.canDismiss();
    }

    @Override
    public boolean isAnimating() {
        return pagerController.isAnimating();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the translation subscription the controller took, so the signal bus stops
        // calling back into a detached view.
        pagerController.destroy();
    }

    /**
     * Starts the footer's loading state; hideFooter stops it.
     */
    public void showFooter() {
        footerView.startLoading();
    }

    public void hideFooter() {
        footerView.stopLoading();
    }

}
