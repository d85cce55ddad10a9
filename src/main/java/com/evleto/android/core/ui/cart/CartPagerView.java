/*
 * Hosts a ViewPager and its ViewPageIndicator inflated from a layout, builds a fresh
 * CartPagerAdapter on each bind, and passes the page events it receives on to every listener
 * registered through setOnPageChangedListener.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.ui.widgets.pagerindicators.ViewPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget for scrolling across summary and diners
 */
public class CartPagerView extends LinearLayout implements ViewPager.OnPageChangeListener
{

    private ViewPageIndicator indicator;
    private ViewPager pager;
    private CartPagerAdapter adapter;
    /**
     * Replaced wholesale by setOnPageChangedListener and called in the order given.
     */
    private List<ViewPager.OnPageChangeListener> listeners;

    public CartPagerView(Context context)
    {
        this(context, null);
    }

    public CartPagerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CartPagerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        LayoutInflater.from(context).inflate(R.layout.cart_scroll, this);
        indicator = (ViewPageIndicator) findViewById(R.id.cs_indicator);
        pager = (ViewPager) findViewById(R.id.cs_pager);

        // Page events are taken from the indicator, which bind attaches to the pager with
        // setViewPager.
        indicator.setOnPageChangeListener(this);

        listeners = new ArrayList<>();
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener... pageChangeListeners)
    {
        // Earlier listeners are dropped, so calling with no arguments leaves none registered.
        listeners.clear();
        for (ViewPager.OnPageChangeListener listener : pageChangeListeners)
        {
            listeners.add(listener);
        }
    }

    public void bind(Order2 cart, CartCallbacks callbacks,
        DeliveryZone dataSource, int position, double amount, int confirmationMode)
    {
        // A new adapter is built on every bind, so pages are rebuilt from the given cart, amount
        // and confirmation mode.
        adapter = new CartPagerAdapter(cart, getContext(), callbacks, dataSource, amount, confirmationMode);
        pager.setAdapter(adapter);
        // The starting page is set through the indicator so the indicator and the pager agree on
        // it.
        indicator.setViewPager(pager, position);
    }

    public void setCurrentItem(int position)
    {
        pager.setCurrentItem(position);
    }

    public int getCurrentItem()
    {
        return pager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int left, float offset, int px)
    {
        for (ViewPager.OnPageChangeListener listener : listeners)
        {
            listener.onPageScrolled(left, offset, px);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        for (ViewPager.OnPageChangeListener listener : listeners)
        {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        for (ViewPager.OnPageChangeListener listener : listeners)
        {
            listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * True only after a bind, on the first page, when the adapter reports the group footer as
     * active.
     */
    public boolean canGoBack()
    {
        return getCurrentItem() == 0 && adapter != null && adapter.isGroupFooterActive();
    }
}
