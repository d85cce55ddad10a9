/*
 * Puts a CartPagerView and a LoadingView in one frame and passes binding, paging and
 * back-navigation queries straight to the pager. Loading is shown by swapping which of the two
 * children is visible.
 */
package com.evleto.android.core.ui.cart;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.DeliveryZone;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;

/**
 * Container of the {@link CartPagerView}.
 */
public class CartContainerView extends FrameLayout implements LoadingController
{

    private CartPagerView cartPager;
    private LoadingView loadingView;

    public CartContainerView(Context context)
    {
        this(context, null);
    }

    public CartContainerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CartContainerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The pager is added first, so the loading view added after it is drawn above it in the
        // same frame.
        cartPager = new CartPagerView(context);
        addView(cartPager);
        loadingView = new LoadingView(context);
        loadingView.setVisibility(GONE);
        // -2 is WRAP_CONTENT in both directions, so the spinner keeps its own size and is centred;
        // it starts GONE until showLoading runs.
        addView(loadingView, new LayoutParams(-2, -2, Gravity.CENTER));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener... pageChangeListeners)
    {
        cartPager.setOnPageChangedListener(pageChangeListeners);
    }

    /**
     * The arguments are reordered for the pager, whose bind takes callbacks before dataSource and
     * position, so check the order when changing either signature.
     */
    public void bind(Order2 cart, int position, CartCallbacks callbacks,
        DeliveryZone dataSource, double amount, int confirmationMode)
    {
        cartPager.bind(cart, callbacks, dataSource, position, amount, confirmationMode);
    }

    public int getCurrentItem()
    {
        return cartPager.getCurrentItem();
    }

    public void setCurrentItem(int index)
    {
        this.cartPager.setCurrentItem(index);
    }

    /**
     * Hides the pager outright instead of overlaying it, so no cart page can be touched while
     * loading.
     */
    @Override
    public void showLoading()
    {
        loadingView.startLoading();
        loadingView.setVisibility(VISIBLE);
        cartPager.setVisibility(GONE);
    }

    @Override
    public void hideLoading(Runnable runnable)
    {
        loadingView.stopLoading();
        loadingView.setVisibility(GONE);
        // Restores the pager that showLoading hid; the spinner is stopped before it is hidden.
        cartPager.setVisibility(VISIBLE);
    }

    public boolean canGoBack()
    {
        return cartPager.canGoBack();
    }
}
