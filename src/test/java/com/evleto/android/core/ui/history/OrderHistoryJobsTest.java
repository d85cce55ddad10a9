package com.evleto.android.core.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evleto.android.AppTest;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.command.ActionPrefixFilter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.adapters.ResponseTextAdapter;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.presenter.OperationsSyncPresenter;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.reviews.ReviewFlowFactory;
import com.evleto.android.core.ui.reviews.ReviewFlowView;
import com.evleto.android.core.ui.reviews.ReviewFooterView;
import com.evleto.android.core.ui.cart.CartItemView;
import com.evleto.android.core.ui.home.LormevoActionButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * J28 and J29 from the start: orders placed through the backend stand-in are listed in the order
 * history, one is opened, reordered from and reviewed; then the rules of history arriving
 * through a topic record and of which orders may be reviewed.
 */
public class OrderHistoryJobsTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    /** Signs up, then places two pickup orders at Pizza Uno Mitte as the signed-up user. */
    private void placeOrders() throws Exception {
        signUp();
        place("i1");
        place("i4");
    }

    private void signUp() throws Exception {
        final boolean[] done = new boolean[1];
        session().getUserService().signup("Ana", "Pop", "ana@example.com", "secret12", null, false, new SessionService.LoginCallback() {
            @Override
            public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                // The account's history is the one kept, as the login screen's first choice.
                if (c != null)
                    c.onOrderHistoryFromServer();
                done[0] = true;
            }

            @Override
            public void onUserLoggedInError(ApiException e) {
            }
        });
        assertTrue(waitFor(() -> done[0] && session().getUser().isLoggedIn()));
    }

    /** A pickup order of one item, as the signed-up user's own diner. */
    private void place(String item) throws Exception {
        final boolean[] placed = new boolean[1];
        ServerRequest request = new ServerRequest("Order", "checkout");
        request.addParam("rId", "r1");
        request.addParam("locationId", "l1");
        request.addParam("orderType", "2");
        request.addParam("selections", "[{\"id\":\"" + session().getUser().getDisplayName() + "\",\"n\":\"Ana Pop\",\"s\":[{\"id\":\"1\",\"itemId\":\"" + item + "\",\"qty\":1}]}]");
        session().getAuthState().executeWithCallback(request, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                placed[0] = true;
            }

            @Override
            public void onError(Response response) {
            }
        }, new ResponseTextAdapter(), session().getConnectionChecker());
        assertTrue(waitFor(() -> placed[0]));
    }

    private OrderHistoriesActivity openHistory() throws Exception {
        OrderHistoriesActivity list = launch(OrderHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderHistoriesActivity.class)).get();
        assertTrue(waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() == 2));
        return list;
    }

    private static ListView rows(OrderHistoriesActivity list) {
        ViewGroup container = list.findViewById(R.id.oh_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof OrderHistoriesView)
                return (ListView) ((ViewGroup) container.getChildAt(i)).getChildAt(0);
        }
        return null;
    }

    /** Opens the newest order as its row does; returns the detail screen once it shows the order. */
    private OrderHistoryActivity openNewest(OrderHistoriesActivity list) throws Exception {
        ListView rows = rows(list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), detail.getComponent().getClassName());
        OrderHistoryActivity activity = launch(OrderHistoryActivity.class, detail).get();
        assertTrue(waitFor(() -> selections(activity) != null));
        return activity;
    }

    /** The first view of the type under the root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static OrderSelectionsView selections(OrderHistoryActivity activity) {
        return find(activity.findViewById(R.id.oh_container), OrderSelectionsView.class);
    }

    /** The order as the server now gives it to the detail screen. */
    private Order fetch(String orderId) throws Exception {
        final Order[] order = new Order[1];
        session().getCheckoutService().fetchConfig(orderId, null, new bolts.CancellationTokenSource().getToken())
                .continueWith(task -> order[0] = task.getResult());
        assertTrue(waitFor(() -> order[0] != null));
        return order[0];
    }

    @Test
    public void historyListsThePlacedOrdersAndOpensOne() throws Exception {
        placeOrders();
        OrderHistoryActivity detail = openNewest(openHistory());
        assertTrue(detail.getSupportActionBar().getTitle().toString().startsWith("Pizza Uno"));
    }

    @Test
    public void aLineOfAPastOrderIsOrderedAgain() throws Exception {
        CoreManager.getPreferences().edit().putBoolean("enable_reorder", true).commit();
        placeOrders();
        OrderHistoryActivity detail = openNewest(openHistory());
        // The newest order holds one lemonade; its line offers "Reorder this".
        find(selections(detail), CartItemView.class).performClick();
        settle();
        ViewGroup choices = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.la_container);
        choices.getChildAt(0).performClick();
        Intent reorder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MenuOptionsActivity.class.getName(), reorder.getComponent().getClassName());
        assertEquals("i4", reorder.getStringExtra("itemId"));
    }

    @Test
    public void aReviewWithStarsAndTagsMarksTheOrderReviewed() throws Exception {
        placeOrders();
        OrderHistoryActivity detail = openNewest(openHistory());
        String orderId = detail.getIntent().getStringExtra("OrderHistoryId");
        assertTrue(ReviewFlowFactory.canReview(fetch(orderId)));

        find(selections(detail), LormevoActionButton.class).performClick();
        settle();
        ReviewFlowView flow = find(detail.findViewById(R.id.oh_container), ReviewFlowView.class);
        flow.findViewById(R.id.sw_four).performClick();
        settle();
        View tag = find(flow.findViewById(R.id.srv_tag_cloud), android.widget.TextView.class);
        tag.performClick();
        find(flow, ReviewFooterView.class).performClick();
        settle();
        // The user's own lines are then rated one by one (thumbs); the next press sends the review.
        find(flow, ReviewFooterView.class).performClick();
        settle();

        Order reviewed = fetch(orderId);
        assertFalse(ReviewFlowFactory.canReview(reviewed));
        assertEquals(4, reviewed.getDeliveryAddress().getScore());
        assertTrue(reviewed.getDeliveryAddress().getTags().contains("cold"));
    }

    @Test
    public void aHistoryRecordOnTheUsersTopicReloadsTheOpenList() throws Exception {
        signUp();
        place("i1");
        OrderHistoriesActivity list = launch(OrderHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderHistoriesActivity.class)).get();
        assertTrue(waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() == 1));
        // The stand-in tells the user's history topic of the new order (History.checkout).
        place("i4");
        // One poll of that topic, as the session's topic schedule makes it.
        Operation topic = new Operation();
        topic.setTransactionId(session().getUser().getHistoryTopicId());
        new OperationsSyncPresenter(session()).getOperations(Collections.singletonMap(topic.getTransactionId(), topic), new OperationWriter() {
            @Override
            public void onFailure(Collection<Operation> operations) {
            }

            @Override
            public void onComplete(Collection<Operation> alive, List<Record> records) {
            }
        }, new ActionPrefixFilter("History"));
        assertTrue(waitFor(() -> rows(list).getAdapter().getCount() == 2));
    }

    @Test
    public void onlyOrdersTheServerStillAllowsMayBeReviewed() throws Exception {
        Order allowed = new Order();
        allowed.setConfirmed(true);
        assertTrue(ReviewFlowFactory.canReview(allowed));
        assertFalse(ReviewFlowFactory.canReview(new Order()));
    }
}
