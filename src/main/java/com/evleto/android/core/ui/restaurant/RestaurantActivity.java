/*
 * Opens a restaurant from the branch, location and order type in its intent, shows the page
 * fragment at once and loads the menu through RestaurantLoader. With "code_claimed" it resumes the
 * table state the claim left and loads the menu straight away. Otherwise it fetches the restaurant
 * by the branch code, requests a table for the order type and starts the menu load. The loaded
 * menu's visible sections go to the page, and a tapped section adds a MenuListFragment over it in
 * the same container. Back presses unwind the menu list, then the page, then the activity, and
 * session signals show the floating cart button and switch the sections' language.
 */
package com.evleto.android.core.ui.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.action.TableSession;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.presenter.TableManager;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.place.MenuSectionsAdapter;
import com.evleto.android.core.utils.IntentFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.io.Serializable;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * The restaurant screen (the session's home class): the restaurant page with the menu sections,
 * and the menu list over it from the section picked. A branch picked from a list is claimed by its
 * code first; after a claim made elsewhere ("code_claimed") the menu loads at once.
 */
public class RestaurantActivity extends DrawerBaseActivity implements LoadingListener, MenuSectionsAdapter.OnSectionClickListener, SignalBus.SignalListener {

    /**
     * Subscriber key for the three session events; onDestroy unsubscribes with the same value.
     */
    private static final String TAG = "RestaurantActivity";

    private RestaurantPageFragment pageFragment;
    /**
     * Non-null only while a menu list is shown over the page; onBackPressed removes the list and
     * clears this.
     */
    private MenuListFragment menuFragment;
    private RestaurantLoader loader;
    /**
     * Null until loadMenu succeeds; a section tapped before then opens the list with no stock
     * lookup.
     */
    private Menu menu;
    private Branch branch;
    private Address2 location;
    private OrderType orderType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_activity);
        setupToolbar(R.id.ra_action_bar);

        // The branch extra is required: its name and code are read below without a null check.
        branch = (Branch) getIntent().getSerializableExtra(IntentFactory.EXTRA_BRANCH);
        Serializable address = getIntent().getSerializableExtra(IntentFactory.EXTRA_LOCATION);
        // A location extra of any other type is treated as none.
        location = address instanceof Address2 ? (Address2) address : null;
        orderType = (OrderType) getIntent().getSerializableExtra(IntentFactory.EXTRA_ORDER_TYPE);

        // "from_join" is false when the intent has no such extra.
        pageFragment = RestaurantPageFragment.newInstance(branch.getName(), branch, location, orderType, null,
                getIntent().getBooleanExtra("from_join", false));
        // commitNow attaches the fragment before the code below calls it, such as showLoading.
        getSupportFragmentManager().beginTransaction().add(R.id.ra_container, pageFragment).commitNow();

        findViewById(R.id.ra_info).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                RestaurantInfoDialog dialog = new RestaurantInfoDialog(RestaurantActivity.this, branch.getName());
                // The dialog shows the branch's own currency and is attached to the same container
                // as the page.
                dialog.bind(branch, branch.getCurrency(), location, orderType, pageFragment);
                dialog.show((ViewGroup) findViewById(R.id.ra_container), null);
            }
        });
        findViewById(R.id.ra_favourite).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // The favourite state that toggleFavourite returns picks the button's label.
                showFavourite(pageFragment.toggleFavourite());
            }
        });

        // The floating cart shows once the diner has a line (the menu fires SHOW_FLOATING_BUTTON
        // as an item flies to it) and opens the cart.
        findViewById(R.id.rm_floating_cart).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                startActivity(new Intent(RestaurantActivity.this, CheckoutActivity.class));
            }
        });
        // SHOW_FLOATING_BUTTON and ITEM_TO_CART both end in onSignalTriggered showing the cart
        // button; UPDATE_TRANSLATION redraws the sections.
        getSession().getConfig().subscribe(EventType.SHOW_FLOATING_BUTTON, TAG, this);
        getSession().getConfig().subscribe(EventType.ITEM_TO_CART, TAG, this);
        getSession().getConfig().subscribe(EventType.UPDATE_TRANSLATION, TAG, this);

        loader = new RestaurantLoader();
        // Set before loadMenu can run, so loading changes reach onLoadingChanged.
        loader.setCallback(this);
        // After a process kill the restart is under way: the lost session has no menu to load.
        if (restartPending) {
            return;
        }
        if (getIntent().getBooleanExtra("code_claimed", false)) {
            // The claim left its table state: the table found for the code is joined, else one is
            // created for the order type.
            TableSession tableSession = getSession().getPayment().getTableInitializer();
            // With no table session the claimed branch still loads its menu.
            if (tableSession != null) {
                if (tableSession.getTable2() != null) {
                    tableSession.proceed();
                } else {
                    tableSession.confirmOrder(orderType);
                }
            }
            // Runs right after the table step is started; nothing here waits on it.
            loadMenu();
        } else {
            // Shown before the fetch; each error path below hides it again.
            pageFragment.showLoading();
            getSession().getDelivery().getRestaurant(branch.getCode(), null, false, new RestaurantService.RestaurantListener() {
                @Override
                public void onGetRestaurantSuccess(Restaurant restaurant) {
                    // The menu waits for the diner's table, made here for the chosen order type.
                    getSession().getPayment().createTableAndJoin(orderType, new TableManager.TableCreationListener() {
                        @Override
                        public void onTableCreationSuccess(Order2 table) {
                        }

                        @Override
                        public void onTableCreationError(PaymentResult error) {
                            pageFragment.hideLoading(null);
                            // The error's token is the toast text.
                            Toast.makeText(RestaurantActivity.this, error.getToken(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Started right after the table request is sent; the table's success callback
                    // is empty, and its error hides the loader and shows a toast.
                    loadMenu();
                }

                @Override
                public void onGetRestaurantError(PaymentResult error) {
                    pageFragment.hideLoading(null);
                    Toast.makeText(RestaurantActivity.this, error.getToken(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void loadMenu() {
        loader.loadMenu().continueWith(new Continuation<Menu, Void>() {
            @Override
            public Void then(Task<Menu> task) {
                // A cancelled task matches neither branch and changes nothing on screen.
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    menu = task.getResult();
                    // The primary order's favourite state sets the button label before the
                    // sections appear.
                    showFavourite(getSession().getTotals().isFavourite(getSession().getPrimaryOrder()));
                    // This activity is the section click listener, so taps on the sections reach
                    // onClick.
                    pageFragment.showItems(getSections(), RestaurantActivity.this, getTranslation());
                } else if (task.isFaulted()) {
                    pageFragment.hideLoading(null);
                    Toast.makeText(RestaurantActivity.this, task.getError().getMessage(), Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void showFavourite(boolean favourite) {
        ((TextView) findViewById(R.id.ra_favourite)).setText(favourite ? R.string.restaurant_unfavourite : R.string.restaurant_favourite);
    }

    private List<MenuNode> getSections() {
        // Read from the restaurant cache on every call, so the page and each menu list get the
        // current visible sections.
        return getSession().getRestaurant().getCache().getVisibleSections();
    }

    private LanguageSetting getTranslation() {
        // Null with no primary order; otherwise the setting findCard returns for the order's
        // tagline.
        return getSession().getPrimaryOrder() != null
                ? getSession().getTotals().findCard(getSession().getPrimaryOrder().getTagline()) : null;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The loader reports false as it starts and true once the restaurant's details are in.
        if (isLoading) {
            pageFragment.hideLoading(null);
        } else {
            pageFragment.showLoading();
        }
    }

    @Override
    public void onClick(View view, int position) {
        ViewGroup container = (ViewGroup) findViewById(R.id.ra_container);
        // position is the tapped section's index; with no menu loaded yet the list gets a null
        // stock lookup.
        menuFragment = MenuListFragment.newInstance(getSections(), position, container, getTranslation(),
                menu != null ? menu.getStockLookup() : null);
        // commitNow attaches the list before this method returns, in the container that holds the
        // page.
        getSupportFragmentManager().beginTransaction().add(R.id.ra_container, menuFragment).commitNow();
    }

    @Override
    public void onSignalTriggered(EventType type, Object... payload) {
        // For UPDATE_TRANSLATION, payload[0] must be a LanguageSetting; every other subscribed
        // event shows the cart button.
        if (type == EventType.UPDATE_TRANSLATION) {
            // The language bar's choice: the sections read in the new language.
            pageFragment.showItems(getSections(), this, (LanguageSetting) payload[0]);
        } else {
            findViewById(R.id.rm_floating_cart).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order from getPaymentMethod is read as the table here.
        Order2 table = getSession().getPaymentMethod();
        // Visible only when there is a primary seat with at least one cart item; this is rechecked
        // on every resume, so returning from checkout with an empty cart hides the button.
        findViewById(R.id.rm_floating_cart).setVisibility(table != null && table.getPrimarySeat() != null
                && !table.getPrimarySeat().getCartItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgress(float progress) {
    }

    @Override
    public void onBackPressed() {
        // The menu list handles the press first and is removed when it does not use it; only
        // without a list does the page get the press, to scroll its sections to the top, and only
        // after that does the activity close.
        if (menuFragment != null) {
            if (!menuFragment.handleBackPress()) {
                getSupportFragmentManager().beginTransaction().remove(menuFragment).commitNow();
                menuFragment = null;
            }
        } else if (!pageFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the subscriptions made in onCreate, using the same event types and TAG.
        getSession().getConfig().unsubscribe(EventType.SHOW_FLOATING_BUTTON, TAG);
        getSession().getConfig().unsubscribe(EventType.ITEM_TO_CART, TAG);
        getSession().getConfig().unsubscribe(EventType.UPDATE_TRANSLATION, TAG);
        // A menu load that ends cancelled is ignored by loadMenu's continuation.
        loader.cancel();
    }
}
