/*
 * Shows the details of one past order whose ids arrive as the "OrderHistoryId" and "RestaurantId"
 * intent extras. Each resume, retry or ORDER_HISTORY_CHANGED signal runs loadOrder, which fetches
 * the order. On success the restaurant is taken from the session, the restaurant service or the
 * network, and the order's items are recovered through a cancellable proxy listener. Content is
 * built only after both the restaurant step and the item recovery have reported back. Failures
 * show either a retryable no-connection view or an error banner, and the activity serves as the
 * OrderHistoryView for opening orders, calls, links and the review flow.
 */
package com.evleto.android.core.ui.history;

import bolts.Task;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Rating;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.MenuRepository;
import com.evleto.android.core.presenter.RestaurantService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.home.GenericFailView;
import com.evleto.android.core.ui.home.NoConnectionView;
import com.evleto.android.core.ui.home.Reloadable;
import com.evleto.android.core.ui.reviews.ReviewFlowFactory;
import com.evleto.android.core.ui.reviews.ReviewFlowView;
import com.evleto.android.core.ui.reviews.ReviewSubmitter2;
import com.evleto.android.core.ui.reviews.ReviewTagSource;
import com.evleto.android.core.ui.reviews.SelectStarsView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.ShareUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.CallSource;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.TransitionHelper;

import java.util.List;

public class OrderHistoryActivity extends DrawerBaseActivity implements OrderHistoryView {

    private OrderSelectionsView contentView;

    private LoadingView loadingView;

    private ViewGroup container;

    /**
     * Proxy passed to item recovery; setCancel is called on it before each reload and on destroy.
     */
    private MenuRepository.CancelableRecoveryListener orderRequest;

    /**
     * Set when openOrder starts another screen, so the next pause and resume skip the transition
     * animation; cleared at the end of onResume.
     */
    private boolean fromChildActivity = false;

    private NoConnectionView noConnectionView;

    /**
     * Together with proxyRecovered, gates tryShowContent; each flag is set by its own asynchronous
     * step.
     */
    private boolean restaurantLoaded = false;

    private boolean proxyRecovered = false;

    private Order order;

    private GenericFailView toolbar;

    private ReviewFlowView reviewsView;

    /**
     * Token source for the current fetchConfig call; replaced on every load so the superseded
     * fetch is cancelled.
     */
    private bolts.CancellationTokenSource cancellationSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate sets up the window and content.
        requestActionBarFeature();
        super.onCreate(savedInstanceState);
        Analytics.getInstance().track(AnalyticsEvent.ORDER_HISTORY_DETAIL);
        setContentView(R.layout.order_history);
        setupToolbar(R.id.oh_action_bar);
        setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView = (LoadingView) findViewById(R.id.oh_loading_image);
        container = (ViewGroup) findViewById(R.id.oh_container);

        noConnectionView = NoConnectionView.create(this, R.layout.no_connection_2);
        noConnectionView.setTitle(getResources().getString(R.string.order_error));
        noConnectionView.setConnectionRetrier(new Reloadable() {
            @Override
            public void reload() {
                hideNoConnection();
                loadOrder();
            }
        });

        // Unsubscribing first keeps this activity registered only once for order-change signals.
        getSession().getSignalBus().unsubscribeObject(EventType.ORDER_HISTORY_CHANGED, this);
        getSession().getSignalBus().subscribeObject(EventType.ORDER_HISTORY_CHANGED, this, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType signal, Object... args) {
                CoreUtils.logDebug(logTag, "Order update signal called");
                loadOrder();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the recovery proxy and the fetch token; the fetch continuation was registered
        // with that token.
        if (orderRequest != null)
            orderRequest.setCancel();

        if (cancellationSource != null) {
            cancellationSource.cancel();
            cancellationSource = null;
        }

        getSession().getSignalBus().unsubscribeObject(EventType.ORDER_HISTORY_CHANGED, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartPending comes from the base class and blocks loading while set; otherwise the
        // order is reloaded on every resume, so returning to this screen refreshes it.
        if (!restartPending) {
            if (!fromChildActivity)
                TransitionHelper.INSTANCE.applyTransition(this, true);
            loadOrder();
        }
        fromChildActivity = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!fromChildActivity)
            TransitionHelper.INSTANCE.applyTransition(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The review flow gets the back press first; if it does not consume it, the flow is
        // closed, and only without a flow does the activity go back.
        if (reviewsView == null || !reviewsView.handleBackPress())
            if (reviewsView != null)
                hideReviewDialog();
            else
                super.onBackPressed();
    }

    @Override
    protected boolean hasSavedSession() {
        return false;
    }

    @Override
    public void openOrder(Address3 address) {
        // Marks the launch as coming from this screen so the return skips the transition.
        fromChildActivity = true;
        // A signed-in user goes straight to ordering at the address; otherwise the location screen
        // is opened.
        Intent intent = getSession().getUserService().getCurrentUser() != null ?
                IntentFactory.createOrderIntent(this, getSession().getUserService().getCurrentUser(), address)
                : IntentFactory.createLocationIntent(this, address);
        startActivity(intent);
    }

    @Override
    public void openOrders(List<KeyValue> addresses) {
        CallSource screen = new CallSource("Order History", null);
        // A single entry is dialled using its value; two or more, or none, open a list instead.
        if (addresses.size() == 1)
            IntentFactory.startPhoneCall(this, addresses.get(0).getValue(), screen);
        else
            IntentFactory.openOrderList(this, addresses, screen);
    }

    @Override
    public void showError(String errorMessage) {
        // The string is handed to IntentFactory.openUrl as a link rather than shown as text.
        IntentFactory.openUrl(this, errorMessage);
    }

    @Override
    public void showReviewDialog() {
        shouldRestartApp();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the next loadOrder read the new extras when a SINGLE_TOP
        // launch reuses this instance.
        setIntent(intent);
    }

    private void shouldRestartApp() {
        // Builds the review flow for the loaded order with its resolved title; order must already
        // be set by loadOrder.
        reviewsView = ReviewFlowFactory.create(this, getSession(), SelectStarsView.Placement.BOTTOM_NO_HEADER,
                resolveTitle(order), order, new Completable() {
            @Override
            public void done() {
                hideReviewDialog();
            }
        }, new ReviewSubmitter2(order) {
            @Override
            public Task<Boolean> submitReview(final Feedback feedback) {
                final OrderHistoryActivity activity = OrderHistoryActivity.this;
                // Clears the review state before submitting; the score is applied only after a
                // successful result.
                activity.contentView.setReviewState(false, 0);
                return super.submitReview(feedback).continueWith(new bolts.Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        // A true result records the score; a fault rethrows its error so the
                        // returned task also faults; cancellation or a false result yields false.
                        if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && task.getResult()) {
                            activity.contentView.setReviewState(false, feedback.getScore());
                            return true;
                        }
                        if (task.isFaulted())
                            throw task.getError();
                        return false;
                    }
                });
            }
        }, new ReviewTagSource() {
            @Override
            public List<Rating> getTags() {
                return ReviewFlowFactory.buildReviewItems(order);
            }

            @Override
            public View.OnClickListener getClickListener() {
                return null;
            }
        }, false);

        // Nothing is shown if the factory returned null.
        if (reviewsView != null)
            reviewsView.showIn(container);
    }

    private void hideReviewDialog() {
        if (reviewsView != null)
            reviewsView.hideAnimated(new Runnable() {
                @Override
                public void run() {
                    container.removeView(reviewsView);
                    reviewsView = null;
                }
            });
    }

    private void showNoConnection() {
        // Removing first avoids adding a view that already has this parent, which addView rejects.
        hideNoConnection();
        if (noConnectionView != null)
            container.addView(noConnectionView);
    }

    private void hideNoConnection() {
        if (noConnectionView != null)
            container.removeView(noConnectionView);
    }

    /**
     * Replaces any earlier error banner with a new GenericFailView showing the message.
     */
    private void showTitleBar(String errorMessage) {
        if (toolbar != null)
            container.removeView(toolbar);
        toolbar = new GenericFailView(this);
        toolbar.setTitle(errorMessage);
        container.addView(toolbar);
    }

    private void loadOrder() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        // The previous recovery proxy is cancelled before createOrderProxy makes a new one.
        if (orderRequest != null) {
            orderRequest.setCancel();
        }

        // Read on every call, so extras replaced through onNewIntent are used; a missing or empty
        // id closes the screen.
        String orderHistoryId = getIntent().getStringExtra("OrderHistoryId");
        String restaurantId = getIntent().getStringExtra("RestaurantId");
        if (TextUtils.isEmpty(orderHistoryId) || TextUtils.isEmpty(restaurantId)) {
            finish();
            return;
        }
        CheckoutService service = getSession().getCheckoutService();
        // Cancels the earlier fetch's token before creating a fresh source for this one.
        if (cancellationSource != null)
            cancellationSource.cancel();
        cancellationSource = new bolts.CancellationTokenSource();
        service.fetchConfig(orderHistoryId, restaurantId, cancellationSource.getToken())
                .continueWith(new bolts.Continuation<Order, Object>() {
                    @Override
                    public Object then(Task<Order> task) {
                        // A cancelled fetch leaves the screen as it is, spinner included.
                        if (task.isCancelled())
                            return null;

                        if (task.isFaulted()) {
                            loadingView.setVisibility(View.GONE);
                            loadingView.stopLoading();
                            // The error is taken to be an ApiException and its type picks the
                            // view: communication errors get the retryable no-connection view,
                            // while SECURITY and every other type get an error banner with their
                            // own message.
                            ApiException exception = (ApiException) task.getError();
                            if (exception.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
                                showNoConnection();
                            } else {
                                if (exception.getErrorType() == ErrorType.SECURITY) {
                                    showTitleBar(getApplicationContext().getString(R.string.order_history_loading_security_error));
                                } else {
                                    showTitleBar(getApplicationContext().getString(R.string.order_history_loading_error));
                                }
                            }
                        } else if (task.isCompleted()) {
                            // Success clears any earlier error views before the restaurant and
                            // item steps run.
                            hideNoConnection();
                            if (toolbar != null)
                                container.removeView(toolbar);
                            order = task.getResult();
                            createOrderProxy();
                        }

                        return null;
                    }
                }, cancellationSource.getToken());
    }

    private void createOrderProxy() {
        // Both outcomes count as recovered, so a failed recovery still lets the content appear.
        orderRequest = CallbackProxy.create(new MenuRepository.RecoveryListener() {
            @Override
            public void onRecoveredSuccess() {
                proxyRecovered = true;
                tryShowContent();
            }

            @Override
            public void onRecoveredError() {
                proxyRecovered = true;
                tryShowContent();
            }
        }, MenuRepository.CancelableRecoveryListener.class);
        // Runs after orderRequest is assigned, because every branch of loadRestaurant passes it to
        // recoverItems.
        loadRestaurant();
    }

    // Content is shown only once both the restaurant and the recovered items are available.
    private void tryShowContent() {
        if (restaurantLoaded && proxyRecovered) {
            showOrderContent();
        }
    }

    private void loadRestaurant() {
        // The session's selected restaurant is reused only when its id equals the order's, for
        // example cached "r1" for an order of "r1"; otherwise the restaurant service is asked by
        // id.
        Restaurant cached = getSession().getSelectedRestaurant();
        Restaurant restaurant = null;
        if (cached != null) {
            if (cached.getRestaurantId().equals(order.getCustomer().getRestaurantId()))
                restaurant = cached;
            else
                restaurant = getSession().getRestaurantService().getRestaurantById(order.getCustomer().getRestaurantId());
        } else
            restaurant = getSession().getRestaurantService().getRestaurantById(order.getCustomer().getRestaurantId());
        // A restaurant rejected by lacksBranch for this order is dropped, which forces the network
        // path below.
        if (OrderHistoriesActivity.lacksBranch(restaurant, order))
            restaurant = null;
        if (restaurant != null) {
            restaurantLoaded = true;
            // The restaurant is saved under the order's pickup note and replaces the order's
            // customer before items are recovered against it.
            getSession().getRestaurantService().saveRestaurant(order.getPickupNote(), restaurant);
            order.setCustomer(restaurant);
            getSession().getMenuRepository().recoverItems(order.getItems(), order.getCustomer(), orderRequest);
        } else {
            RestaurantService resService = getSession().getRestaurantService();
            resService.getRestaurantInfo(order.getCustomer().getRestaurantId(),
                    order.getPickupNote(), new RestaurantService.RestaurantInfoListener() {

                        @Override
                        public void onRestaurantInfoSuccess(Restaurant restaurant) {
                            restaurant.setLastUpdated(-1);
                            getSession().getRestaurantService().setRestaurant(restaurant);
                            getSession().getRestaurantService().saveRestaurant(order.getPickupNote(), restaurant);
                            restaurantLoaded = true;
                            order.setCustomer(restaurant);
                            getSession().getMenuRepository().recoverItems(order.getItems(), order.getCustomer(), orderRequest);
                        }

                        @Override
                        public void onRestaurantInfoError(ApiException restaurantError) {
                            // On error the order keeps its original customer, but the step still
                            // counts as done so the content can appear.
                            restaurantLoaded = true;
                            getSession().getMenuRepository().recoverItems(order.getItems(), order.getCustomer(), orderRequest);
                        }
                    });
        }
    }

    private void showOrderContent() {
        loadingView.setVisibility(View.GONE);
        loadingView.stopLoading();

        Restaurant restaurant = order.getCustomer();
        Product product = null;
        // A status name takes precedence; the pickup note is used as a product key only when there
        // is no status name.
        if (restaurant != null && order.getStatusName() != null)
            product = restaurant.findProduct(order.getStatusName());
        else if (restaurant != null && order.getPickupNote() != null)
            product = restaurant.findProductByKey(order.getPickupNote());

        String title = resolveTitle(order);
        if (title != null)
            setTitle(title);
        if (contentView != null)
            container.removeView(contentView);
        contentView = new OrderSelectionsView(this, this, order, product, getSession().getAppConfig());
        container.addView(contentView, 1);
    }

    /**
     * Picks the title by precedence: matched product name, then the restaurant's selected product
     * name, then the restaurant name; with no restaurant it returns null and showOrderContent
     * keeps the current title.
     */
    private String resolveTitle(Order order) {
        Restaurant restaurant = order.getCustomer();
        Product product = null;
        if (restaurant != null && order.getStatusName() != null)
            product = restaurant.findProduct(order.getStatusName());
        else if (restaurant != null && order.getPickupNote() != null)
            product = restaurant.findProductByKey(order.getPickupNote());

        String title = null;
        if (product != null)
            title = product.getName();
        else if (restaurant != null && restaurant.getSelectedProduct() != null)
            title = restaurant.getSelectedProduct().getName();
        else if (restaurant != null)
            title = restaurant.getName();
        return title;
    }
}
