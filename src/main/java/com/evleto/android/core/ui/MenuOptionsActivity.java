/*
 * Shows one menu item full screen so the user can pick its options and add it to the order, then
 * finishes once the add succeeds or the close button is pressed. onCreate resolves the menu item
 * and the order line to edit and wires the item view to its footer. It defers loading until the
 * first layout pass so the view has its size. The item view submits a selection through
 * compareOptions, which drives the footer spinner and completes a Bolts task with the outcome.
 * Back presses first ask the Dismissible stack, and translation updates refresh the item and the
 * title.
 */
package com.evleto.android.core.ui;

import bolts.Task;

import android.animation.AnimatorSet;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.format.CurrencyProvider;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.place.items.MenuItemFooterView;
import com.evleto.android.core.ui.place.items.MenuItemView;
import com.evleto.android.core.ui.place.items.TransitionPanel;
import com.evleto.android.core.ui.widgets.Dismissible;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.Stack;

public class MenuOptionsActivity extends DrawerBaseActivity implements SignalBus.SignalListener, OptionComparator {
    private MenuItemView menuItemView;
    private TextView titleView;
    private MenuItem2 menuItem;
    private MenuItemFooterView footerView;
    /**
     * Dismissibles asked on back press, top first; onCreate pushes menuItemView.
     */
    private Stack<Dismissible> backStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // A transparent background lets whatever is behind the activity show around the item view.
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        setContentView(R.layout.menu_item_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mia_action_bar );
        setSupportActionBar(toolbar);
        menuItemView = (MenuItemView) findViewById(R.id.mia_menu_item);
        footerView = (MenuItemFooterView) findViewById(R.id.mia_footer);
        final MenuRepository menuRepository = this.getSession().getRestaurant();
        Currency currency = CurrencyProvider.getInstance().getCurrency();
        String itemId = getIntent().getStringExtra("itemId");
        int selectionId =  getIntent().getIntExtra("selectionId", -1);
        OrderLine orderLine = (OrderLine) getIntent().getSerializableExtra("selection");
        // Falls back to the item inside the serialized selection extra when the repository has no
        // match, so a launch whose itemId matches nothing must carry that extra.
        menuItem = menuRepository.getMenuForSection(itemId);
        if (menuItem == null) {
            menuItem = orderLine.getMenuItem();
        }
        menuItem.setCurrencyShortName(currency.getShortName());
        // The title is set only when the item has a section; otherwise titleView stays null, which
        // onSignalTriggered checks.
        MenuSection section = menuItem.getSection(true);
        if (section != null) {
            titleView = (TextView) findViewById(R.id.mia_title);
            titleView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.MAIN_LIGHT));
            titleView.setText(section.getName());
        }
        menuItemView.setCallbacks(currency, footerView, new NoOpItemCallbacks(), this);
        footerView.setOptionsLayoutController(menuItemView);
        backStack.add(menuItemView);


        OrderLine selectionToAdd = null;
        boolean isNewSelection = false;
        // With a selectionId and an existing primary order, the cart item at that index on the
        // primary seat is edited; otherwise a fresh line is built for this item.
        final OrderLine selection = (selectionId != -1 && getSession().getPrimaryOrder() != null) ? getSession().getPrimaryOrder().getCurrentTable().getPrimarySeat().getCartItems().get(selectionId) : new OrderLine(menuItem, MenuItemLookup.getInstance());

        // A passed-in selection is reused only when recents or reordering are enabled
        if ((CoreManager.getPreferences().getBoolean("show_recents",false)
                || CoreManager.getPreferences().getBoolean("enable_reorder",false)) && orderLine != null) {
            // Quantity is cleared so the reused line starts without its earlier quantity.
            orderLine.setQuantity(null);
            selectionToAdd = orderLine;
            isNewSelection = true;
        } else {
            // Example: selectionId 2 with neither preference set edits cart item 2 with the flag
            // true, while no selectionId gives a fresh line with the flag false.
            selectionToAdd = selection;
            if (selectionId != -1) {
                isNewSelection = true;
            }
        }
        ImageView button = (ImageView) findViewById(R.id.mia_close_btn);
        button.setOnClickListener(new DebouncedClickListener(){
            @Override
            protected void doOnClick(View view) {
                // Closing only finishes the activity, through shouldRestartApp.
                shouldRestartApp();
            }
        });
        button.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_close));

        final OrderLine finalSelectionToAdd = selectionToAdd;
        final boolean finalIsNewSelection = isNewSelection;
        final View container = menuItemView.getContainer();
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the load runs once; later layout passes would otherwise
                        // reload and resubmit the item.
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (finalSelectionToAdd != null) {
                            // The stock lookup is null when the session has no menu; position and
                            // header height come from the intent and default to null and 0.
                            menuItemView.loadItem(getSession().getMenu() != null ? getSession().getMenu().getStockLookup() : null,
                                    menuItem, finalSelectionToAdd, finalIsNewSelection, getPosition(), getHeaderHeight());
                            menuItemView.submit();
                        }
                    }
                }
        );
        getSession().getConfig().subscribeObject(EventType.UPDATE_TRANSLATION, this, this);
    }

    @Override
    public void onBackPressed() {
        boolean canDismiss = false;
        // If the top entry is animating, it is popped and asked; otherwise the same top entry is
        // asked again, and i < size caps the attempts. Any true answer consumes the back press.
        for(int i = 0; !backStack.empty() && !canDismiss && i < backStack.size(); i++) {
            if(backStack.peek().isAnimating()) {
                canDismiss = backStack.pop().canDismiss();
            } else {
                canDismiss = backStack.peek().canDismiss();
            }
        }
        if(!canDismiss) {
            // Nothing was dismissed, so the item view animates out and the default back handling
            // runs when the animation ends.
            menuItemView.animateOut(null, 0, new Runnable() {
                @Override
                public void run() {
                    try {
                        MenuOptionsActivity.super.onBackPressed();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onSignalTriggered(EventType event, Object... params) {
        // Only UPDATE_TRANSLATION is subscribed, so the event is not checked and params[0] must be
        // a LanguageSetting.
        menuItemView.onTranslationSelected((LanguageSetting)params[0]);
        MenuSection section = menuItem.getSection(true);
        if (titleView != null && section != null) {
            titleView.setText(section.getName());
        }
    }


    @Override
    public Task<Boolean> compareOptions(OrderLine selection, OrderLine comp) {
        // Completed from the add-selection callback, true on success and false on error, so
        // callers see the result only after the order summary answers.
        final Task.TaskCompletionSource tcs = Task.create();
        OrderSelectionContract orderSelection = CoreManager.getInstance().getSession().getOrderSummary();
        footerView.startLoading();
        orderSelection.addSelection(selection, comp, new OrderSelectionContract.AddSelectionCallback() {
            @Override
            public void onAddSelectionSuccess() {
                footerView.stopLoading();
                // SELECTION_ADDED goes out through trigger and CART_REFRESH through fire; then the
                // activity finishes before the task resolves to true.
                CoreManager.getInstance().getSession().getConfig().trigger(EventType.SELECTION_ADDED);
                CoreManager.getInstance().getSession().getConfig().fire(EventType.CART_REFRESH);
                shouldRestartApp();
                tcs.setResult(true);
            }

            @Override
            public void onAddSelectionError(PaymentResult result) {
                footerView.stopLoading();
                // The error result's token becomes the toast text, and the screen stays open for
                // another try.
                Toast.makeText(getApplicationContext(), result.getToken(), Toast.LENGTH_SHORT).show();
                tcs.setResult(false);
            }
        });
        return tcs.getTask();
    }

    @Override
    public void shouldRestartApp() {
        // Only finishes the activity; nothing restarts.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the closing transition is applied on every pause and the opening
        // one on every resume.
        TransitionHelper.INSTANCE.applyTransition(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TransitionHelper.INSTANCE.applyTransition(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the subscription made at the end of onCreate.
        getSession().getConfig().unsubscribeObject(EventType.UPDATE_TRANSLATION, this);
    }

    private Rect getPosition() {
        return (Rect) getIntent().getParcelableExtra("position");
    }

    private int getHeaderHeight() {
        return getIntent().getIntExtra("header_height", 0);
    }

    /**
     * Placeholder panel given to the item view: it ignores titles and returns null for both enter
     * and exit animations.
     */
    private static class NoOpItemCallbacks implements TransitionPanel {
        @Override
        public void setTitle(String section) {

        }

        @Override
        public AnimatorSet getEnterAnimation() {
            return null;
        }

        @Override
        public AnimatorSet getExitAnimation() {
            return null;
        }
    }

}
