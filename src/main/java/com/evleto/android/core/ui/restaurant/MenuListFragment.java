/*
 * Shows a restaurant menu as a section pager and opens an item details panel over a
 * caller-supplied parent view. newInstance stores the menu data, translation and stock lookup, and
 * onCreateView builds the pager from them. onCreateView also subscribes to translation and stock
 * events, and onDestroy unsubscribes from them. The panel is closed by dismissal or back press, or
 * removed after an add-to-cart animation. A shared BooleanHolder acts as an animation lock, so a
 * new panel cannot open and a second close cannot start while one is running. Adding a selection
 * goes through the session's order summary and resolves a bolts Task with success or failure.
 */
package com.evleto.android.core.ui.restaurant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.format.CheckoutWarnings;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.ui.place.items.MenuItemAdapter;
import com.evleto.android.core.ui.place.items.MenuItemPanel;
import com.evleto.android.core.ui.place.items.SectionPager;
import com.evleto.android.core.ui.widgets.FloatingCartPositioner;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.gtm.AnalyticsTracker;
import com.lormevo.android.widgets.BooleanHolder;

import java.util.List;

public class MenuListFragment extends Fragment implements SignalBus.SignalListener, MenuItemAdapter.ItemClickListener, DismissListener, OptionComparator
{
    /**
     * Key under which this fragment subscribes to and unsubscribes from config events, so each
     * re-subscription replaces the earlier one.
     */
    private static final String TAG = "MenuListFragment";
    private SectionPager menuView;
    /**
     * True while a panel close or fly-to-cart animation runs; onItemOpen and the close paths check
     * it before starting anything new.
     */
    private BooleanHolder animationLock;
    /**
     * The open item details panel, or null when none is shown; shouldRestartApp detaches it and
     * clears this field.
     */
    private MenuItemPanel detailsView;
    private FrameLayout container;
    /**
     * View the details panel is added to; it comes from setMenuData, not from the fragment's own
     * layout.
     */
    private ViewGroup parentGroup;
    private LanguageSetting translation;
    private StockLookup menuOptions;
    private int menuIndex;
    private List<? extends MenuNode> menuItems;

    public static MenuListFragment newInstance(List<? extends MenuNode> data, int menuIndex, ViewGroup targetView, LanguageSetting translation, StockLookup options)
    {
        MenuListFragment fragment = new MenuListFragment();
        // The menu values are held only in fields, so they must be set here before onCreateView
        // builds the pager from them.
        fragment.setMenuData(data, menuIndex, targetView, translation, options);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The container and pager are built only on the first call and reused on later ones, so
        // pager state survives view recreation.
        if (container == null)
        {
            container = new MenuFrameLayout(parent.getContext());
            menuView = new SectionPager(parent.getContext(), menuItems, menuIndex, this, translation, menuOptions);
            menuView.setFocusable(true);
            menuView.setFocusableInTouchMode(true);
            menuView.requestFocus();
            container.addView(menuView);
            // When the stock lookup is enabled at creation, the stocks warning with its refresh
            // action is shown at once, without waiting for MENU_STOCKS_CHANGED.
            if (menuOptions != null && menuOptions.isEnabled())
            {
                setupRefreshClick();
            }
        }
        // A new lock is created on every view creation, so any stale locked state from an earlier
        // view starts out released again.
        animationLock = new BooleanHolder();
        // Each subscribe is preceded by an unsubscribe on the same TAG, so repeated onCreateView
        // calls keep one registration per event rather than stacking them.
        getAppController().getConfig().unsubscribe(EventType.UPDATE_TRANSLATION, TAG);
        getAppController().getConfig().subscribe(EventType.UPDATE_TRANSLATION, TAG, MenuListFragment.this);

        getAppController().getConfig().unsubscribe(EventType.MENU_STOCKS_CHANGED, TAG);
        getAppController().getConfig().subscribe(EventType.MENU_STOCKS_CHANGED, TAG, MenuListFragment.this);
        getAppController().getConfig().unsubscribe(EventType.MENU_STOCKS_UPDATED, TAG);
        getAppController().getConfig().subscribe(EventType.MENU_STOCKS_UPDATED, TAG, MenuListFragment.this);
        return container;
    }

    /**
     * Returns true whenever a details panel exists, so the caller treats the back press as
     * handled. With no panel it returns false.
     */
    public boolean handleBackPress()
    {
        if (detailsView != null)
        {
            // The close animation starts only when the panel does not report canDismiss and no
            // animation holds the lock. Otherwise the press is consumed without any action.
            if (!detailsView.canDismiss() && !animationLock.getValue())
            {
                animationLock.setValue(true);
                SectionList sections = getAppController().getRestaurant().getCache();
                // The panel scrolls back to the rectangle of the currently selected section in the
                // pager before the runnable releases the lock and removes it.
                Rect finalRect = menuView.findRectForSection(sections.getSelected());
                detailsView.scrollTo(finalRect, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        animationLock.setValue(false);
                        shouldRestartApp();
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the three subscriptions made in onCreateView, so the bus drops its reference to
        // this fragment.
        getAppController().getConfig().unsubscribe(EventType.UPDATE_TRANSLATION, TAG);
        getAppController().getConfig().unsubscribe(EventType.MENU_STOCKS_CHANGED, TAG);
        getAppController().getConfig().unsubscribe(EventType.MENU_STOCKS_UPDATED, TAG);
    }

    @Override
    public void onDismiss()
    {
        // Same close sequence as handleBackPress, but without the canDismiss check. It is ignored
        // while another animation holds the lock.
        if (detailsView != null && !animationLock.getValue())
        {
            animationLock.setValue(true);
            SectionList sections = getAppController().getRestaurant().getCache();
            Rect finalRect = menuView.findRectForSection(sections.getSelected());
            detailsView.scrollTo(finalRect, new Runnable()
            {
                @Override
                public void run()
                {
                    animationLock.setValue(false);
                    shouldRestartApp();
                }
            });
        }
    }

    public void setMenuData(List<? extends MenuNode> data, int menuIndex, ViewGroup targetView, LanguageSetting translation, StockLookup options)
    {
        this.menuItems = data;
        this.menuIndex = menuIndex;
        this.parentGroup = targetView;
        this.translation = translation;
        this.menuOptions = options;
    }

    @Override
    public void onItemOpen(View view, Rect rect, int index, String itemName)
    {
        // Taps that arrive while an animation holds the lock are ignored, so two panels cannot be
        // opened at the same moment.
        if (animationLock.getValue())
        {
            return;
        }
        MenuRepository controller = getAppController().getRestaurant();
        SectionList sections = getAppController().getRestaurant().getCache();

        detailsView = new MenuItemPanel(view.getContext());
        // An elevation of 6 places the panel's shadow and drawing order above the pager inside the
        // parent group.
        ViewCompat.setElevation(detailsView, 6.0f);
        // The tapped item is resolved by name, and its position among the cached leaf sections
        // becomes the panel's starting index.
        MenuItem2 food = controller.getMenuForSection(itemName);
        List<MenuItem2> cache = (List) sections.getLeafSections();
        int foodIndex = sections.indexOfItem(food);
        // This fragment is passed as two of the panel's listeners, and the pager is passed as
        // well, so the panel can call back into both.
        detailsView.bind(menuOptions, cache, foodIndex, null, menuView, MenuListFragment.this, MenuListFragment.this, rect, index);
        parentGroup.addView(detailsView);
        AnalyticsTracker.getInstance().trackScreenOpened("product_details", "Product details");
    }

    @Override
    public bolts.Task<Boolean> compareOptions(OrderLine preorder, OrderLine order)
    {
        // Show loader and start request
        final bolts.Task.TaskCompletionSource options = bolts.Task.create();
        // A null quantity on the pre-order marks a first addition. That case plays the fly-to-cart
        // animation, while any other case just closes the panel.
        final boolean hasInitialItem = preorder.getQuantity() == null;
        OrderSelectionContract handler = CoreManager.getInstance().getSession().getOrderSummary();
        // The panel is captured in a local variable, so the callbacks hide the footer on this
        // panel even if detailsView changes before the request completes.
        final MenuItemPanel footerPanel = detailsView;
        footerPanel.showFooter();
        // The returned task completes only when one of these callbacks runs: true on success,
        // false on error.
        handler.addSelection(preorder, order, new OrderSelectionContract.AddSelectionCallback()
        {
            @Override
            public void onAddSelectionSuccess()
            {
                footerPanel.hideFooter();
                // Increments the session's SELECTION_ADDED counters before any animation or panel
                // removal.
                CoreManager.getInstance().getSession().getConfig().incrementCounters(EventType.SELECTION_ADDED);
                if (hasInitialItem)
                {
                    // Analytics - track the added item
                    if (preorder.getMenuItem() != null)
                    {
                        AnalyticsTracker.getInstance().trackItem(AnalyticsTracker.AnalyticsEvent.ADD_TO_ORDER, preorder.getMenuItem());
                    }
                    SectionList sections = getAppController().getRestaurant().getCache();
                    Rect itemRect = menuView.findRectForSection(sections.getSelected());
                    animateToCart();
                }
                else
                {
                    shouldRestartApp();
                }
                options.setResult(true);
            }

            @Override
            public void onAddSelectionError(PaymentResult error)
            {
                footerPanel.hideFooter();
                options.setResult(false);
                // The error's token is shown as the toast text through the application context, so
                // the toast does not depend on this fragment still being attached.
                Toast.makeText(CoreManager.getInstance().getApplication().getApplicationContext(), error.getToken(), Toast.LENGTH_SHORT).show();
            }
        });
        return (bolts.Task<Boolean>) options.getTask();
    }

    @Override
    public void shouldRestartApp()
    {
        // Works with a null panel or one already detached. In either case the field is still
        // cleared, so a later open starts fresh.
        if (detailsView != null && detailsView.getParent() != null)
        {
            ((ViewGroup) detailsView.getParent()).removeView(detailsView);
        }
        detailsView = null;
    }

    @Override
    public void onSignalTriggered(EventType type, Object... args)
    {
        switch (type)
        {
            case UPDATE_TRANSLATION:
                // UPDATE_TRANSLATION must carry a LanguageSetting as its first argument. It is
                // stored and pushed into the pager.
                translation = (LanguageSetting) args[0];
                menuView.onTranslationSelected(translation);
                break;
            case MENU_STOCKS_CHANGED:
                setupRefreshClick();
                break;
            case MENU_STOCKS_UPDATED:
                // The stocks warning is removed first. The pager then gets a new stock lookup only
                // when the session currently has a menu.
                CheckoutWarnings.removeStocksWarning(container);
                if (getAppController().getMenu() != null)
                {
                    menuOptions = getAppController().getMenu().getStockLookup();
                    menuView.setMenu(menuOptions);
                }
                break;
        }
    }

    private void setupRefreshClick()
    {
        // Adds the stocks warning to the container with a click handler that asks the session to
        // check readiness again.
        CheckoutWarnings.getStocksWarning(container, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getAppController().checkReady();
            }
        });
    }

    // Shrinks the details panel and moves it towards the floating cart button
    private void animateToCart()
    {
        // Does nothing when no panel is open. Otherwise it plays two overlapping animations and
        // removes the panel when the move ends.
        final View panel = detailsView;
        if (panel == null)
        {
            return;
        }
        panel.bringToFront();
        // SHOW_FLOATING_BUTTON is fired before the positioner reads the button position from the
        // content root.
        getAppController().getConfig().fire(EventType.SHOW_FLOATING_BUTTON);
        final ViewGroup cRoot = CoreUtils.getContentRoot(panel);
        FloatingCartPositioner positioner = new FloatingCartPositioner(cRoot);
        Point offset = positioner.getPosition();
        final int[] offsetPt = {offset.x, offset.y};
        int offsetX = (int) (panel.getX() + panel.getWidth() * 0.025f);
        int offsetY = (int) (panel.getY() + panel.getHeight() * 0.025f);
        final Point finPt = new Point(offsetX, offsetY);
        // Target is the panel position plus the cart offset minus half the panel size. For
        // example, x 0, width 1000 and offset.x 900 give a target x of 400.
        final Point p = new Point((int) (panel.getX() + offset.x - panel.getWidth() * 0.5), (int) (panel.getY() + offset.y - panel.getHeight() * 0.5));

        // The lock stays held until the move animation ends, which blocks new taps and closes
        // during the flight.
        animationLock.setValue(true);
        final AnimatorSet scaleAnimation = new AnimatorSet();

        scaleAnimation.playTogether(
                ObjectAnimator.ofFloat(panel, "scaleX", 1.0f, 0.025f),
                ObjectAnimator.ofFloat(panel, "scaleY", 1.0f, 0.025f));
        scaleAnimation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                // Sets a padding of 1 on every side of the panel when the shrink starts.
                panel.setPadding(1, 1, 1, 1);
            }
        });
        scaleAnimation.setDuration(300);
        scaleAnimation.start();

        final AnimatorSet moveAnimation = new AnimatorSet();
        moveAnimation.playTogether(
                ObjectAnimator.ofFloat(panel, "x", panel.getX(), p.x),
                ObjectAnimator.ofFloat(panel, "y", panel.getY(), p.y));
        moveAnimation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Releases the lock, removes the panel, and then fires ITEM_TO_CART so listeners
                // react once the panel is gone.
                animationLock.setValue(false);
                shouldRestartApp();
                getAppController().getConfig().fire(EventType.ITEM_TO_CART);
            }
        });
        moveAnimation.setDuration(300);
        // The move starts 100 ms in and lasts 300 ms, so it ends at 400 ms, after the 300 ms
        // shrink has finished.
        moveAnimation.setStartDelay(100);
        moveAnimation.start();
    }

    /**
     * Plain FrameLayout subclass with no extra behaviour; it serves as the root container returned
     * by onCreateView.
     */
    private static class MenuFrameLayout extends FrameLayout
    {
        public MenuFrameLayout(Context context)
        {
            super(context);
        }
    }

    private CheckoutScreen getAppController()
    {
        return CoreManager.getInstance().getSession();
    }
}
