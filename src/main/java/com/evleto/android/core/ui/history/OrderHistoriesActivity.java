/*
 * Loads the order history in growing pages and shows it in an OrderHistoriesView. loadOrders asks
 * the checkout service for the first size orders and fetches, in one call, the restaurants of
 * orders it cannot resolve locally. It then builds OrderItem rows and hands them to the view; a
 * failure adds a GenericFailView and leaves the rows already shown in place. Signal bus events
 * drive reloads: MORE_ORDERS_HISTORY grows size by one page, and ORDER_HISTORY_CHANGED reloads at
 * the current size. Each load cancels the previous one through a shared CancellationTokenSource,
 * so only the newest result reaches the screen.
 */
package com.evleto.android.core.ui.history;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.data.OrderGroup;
import com.evleto.android.core.data.OrderItem;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.home.GenericFailView;
import com.lormevo.android.widgets.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bolts.Continuation;
import bolts.Task;

/**
 * Lists the user's past orders, newest first, a page at a time; with a "restaurant_id" extra only
 * those placed at that restaurant. A row opens OrderHistoryActivity.
 */
public class OrderHistoriesActivity extends DrawerBaseActivity {

    private static final int PAGE_SIZE = 20;

    private OrderHistoriesView historiesView;
    private LoadingView loadingView;
    private ViewGroup container;
    private GenericFailView failView;

    /**
     * Read from the intent; when set, restaurant is looked up once and used for every order.
     */
    private String restaurantId;
    private Restaurant restaurant;
    private final List<OrderItem> orders = new ArrayList<>();
    /**
     * Total number of orders requested, not a page offset. It starts at 20 and is 40 after one
     * MORE_ORDERS_HISTORY signal, so each load fetches the whole list again up to that count.
     */
    private int size = PAGE_SIZE;
    /**
     * Token source of the load in flight. Each loadOrders replaces it, and onDestroy cancels it so
     * late results never touch a finished screen.
     */
    private bolts.CancellationTokenSource cancellationSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_history);
        setupToolbar(R.id.oh_action_bar);
        setTitle(getString(R.string.order_histories_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = (LoadingView) findViewById(R.id.oh_loading_image);
        container = (ViewGroup) findViewById(R.id.oh_container);
        historiesView = new OrderHistoriesView(this);
        container.addView(historiesView);

        restaurantId = getIntent().getStringExtra("restaurant_id");
        if (restaurantId != null)
            restaurant = getSession().getRestaurantService().getRestaurantById(restaurantId);

        getSession().getSignalBus().subscribeObject(EventType.MORE_ORDERS_HISTORY, this, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signal, Object... args) {
                size += PAGE_SIZE;
                loadOrders();
            }
        });
        getSession().getSignalBus().subscribeObject(EventType.ORDER_HISTORY_CHANGED, this, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signal, Object... args) {
                loadOrders();
            }
        });
        loadOrders();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cancellationSource != null)
            cancellationSource.cancel();
        getSession().getSignalBus().unsubscribeObject(EventType.MORE_ORDERS_HISTORY, this);
        getSession().getSignalBus().unsubscribeObject(EventType.ORDER_HISTORY_CHANGED, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    private void loadOrders() {
        // The spinner shows only for the first load; later reloads keep the current rows visible
        // while they run.
        if (orders.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startLoading();
        }
        // Cancelling the previous load first keeps an older, slower result from overwriting a
        // newer one.
        if (cancellationSource != null)
            cancellationSource.cancel();
        cancellationSource = new bolts.CancellationTokenSource();
        final bolts.CancellationToken token = cancellationSource.getToken();
        getSession().getCheckoutService().fetchQuote(restaurantId, -1, size, token)
                .onSuccessTask(new Continuation<OrderGroup, Task<List<Restaurant>>>() {
                    @Override
                    public Task<List<Restaurant>> then(Task<OrderGroup> task) {
                        final List<Order> list = task.getResult().getOrders();
                        // Restaurants not stored on the device are fetched together.
                        Set<String> missing = new HashSet<>();
                        // A set, so several orders from one restaurant cost one id in the batch
                        // fetch.
                        for (Order order : list) {
                            if (findRestaurant(order) == null)
                                missing.add(order.getCustomer().getRestaurantId());
                        }
                        // With nothing missing, an empty result is used instead of a fetch.
                        Task<List<Restaurant>> fetch = missing.isEmpty() ? Task.forResult((List<Restaurant>) new ArrayList<Restaurant>())
                                : getSession().getRestaurantService().fetchRestaurantsByIds(missing, token);
                        // continueWith rather than onSuccess: if the restaurant fetch fails, the
                        // orders are still shown, with an empty map.
                        return fetch.continueWith(new Continuation<List<Restaurant>, List<Restaurant>>() {
                            @Override
                            public List<Restaurant> then(Task<List<Restaurant>> fetched) {
                                Map<String, Restaurant> byId = new HashMap<>();
                                if (!fetched.isFaulted() && !fetched.isCancelled() && fetched.getResult() != null)
                                    for (Restaurant r : fetched.getResult())
                                        byId.put(r.getRestaurantId(), r);
                                showOrders(list, byId);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR, token);
                    }
                }, Task.UI_THREAD_EXECUTOR, token)
                .continueWith(new Continuation<List<Restaurant>, Void>() {
                    @Override
                    public Void then(Task<List<Restaurant>> task) {
                        // A cancelled load belongs to a superseded or destroyed screen, so it
                        // leaves the spinner to the newer load.
                        if (task.isCancelled())
                            return null;
                        loadingView.setVisibility(View.GONE);
                        loadingView.stopLoading();
                        // A fault from either the order fetch or the step after it ends here; rows
                        // from earlier loads stay under the fail view.
                        if (task.isFaulted())
                            showFailure(getString(R.string.order_history_loading_error));
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR, token);
    }

    /**
     * Resolves locally: the fixed restaurant if one was given, otherwise the stored restaurant for
     * the order's customer id. Returns null when none is stored or when lacksBranch is true for
     * it.
     */
    private Restaurant findRestaurant(Order order) {
        Restaurant found = restaurant != null ? restaurant
                : getSession().getRestaurantService().getRestaurantById(order.getCustomer().getRestaurantId());
        return lacksBranch(found, order) ? null : found;
    }

    /**
     * A restaurant kept without the order's branch (kept from another branch's page) counts as
     * missing: the order's branch is looked up in it.
     */
    static boolean lacksBranch(Restaurant kept, Order order) {
        // Example: a kept restaurant with an order whose status name findProduct does not find in
        // it gives true; a null kept restaurant or a null status name gives false.
        return kept != null && order.getStatusName() != null && kept.findProduct(order.getStatusName()) == null;
    }

    private void showOrders(List<Order> list, Map<String, Restaurant> fetched) {
        // The same list stays with the list view's adapter, which is made only once.
        orders.clear();
        for (Order order : list) {
            Restaurant branch = findRestaurant(order);
            if (branch == null)
                branch = fetched.get(order.getCustomer().getRestaurantId());
            // Lookup order: local restaurant, then the batch result, then the order's customer as
            // the last resort.
            orders.add(new OrderItem(order, branch != null ? branch : order.getCustomer()));
        }
        if (failView != null)
            container.removeView(failView);
        // hasMore is true when a full count came back: with size 40, 40 orders show the more
        // option and 37 do not.
        historiesView.setOrders(orders, list.size() >= size, restaurant);
    }

    private void showFailure(String message) {
        if (failView != null)
            container.removeView(failView);
        failView = new GenericFailView(this);
        failView.setTitle(message);
        container.addView(failView);
    }
}
