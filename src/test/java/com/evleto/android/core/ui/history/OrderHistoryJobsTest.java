/*
 * Places orders through the backend, then drives the history list and detail screens under
 * Robolectric, reading what they show as lines of text. signUp must come first, since place uses
 * the signed-in user's display name. rows finds the list inside the history view, row checks that
 * a row is laid out and readable, and open taps it and launches the detail intent Robolectric
 * recorded. fetch reads an order back through the checkout service, so review and reorder results
 * are checked against what the server now holds.
 */
package com.evleto.android.core.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.command.ActionPrefixFilter;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.OperationWriter;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.presenter.OperationsSyncPresenter;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.ui.reviews.ReviewFlowFactory;
import com.evleto.android.core.ui.reviews.ReviewFlowView;
import com.evleto.android.core.ui.reviews.ReviewFooterView;
import com.evleto.android.core.ui.cart.CartItemView;
import com.evleto.android.core.ui.home.LormevoActionButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.Orders;
import bolts.Task;

/**
 * From the start: two orders placed through the backend stand-in, one with options,
 * are listed in the order history at what was paid, opened, reviewed and reordered from; then the
 * rules of history arriving through a topic record and of which orders may be reviewed.
 */
public class OrderHistoryJobsTest extends AppTest {

    /**
     * Reread on every call, so the session after sign-up and placement is the one used.
     */
    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Signs up, then places two pickup orders at Pizza Uno Mitte: a large Margherita with olives,
     * then two lemonades (with their packaging fee).
     */
    private void placeOrders() throws Exception {
        // Order 0 is the i1 line with options and order 1 the two i4; paid(0) and paid(1) follow
        // that order.
        signUp();
        place("i1", 1, "[{\"id\":\"size\",\"s\":[2]},{\"id\":\"extras\",\"s\":[1]}]");
        place("i4", 2, "[]");
    }

    private void signUp() throws Exception {
        // A one-element array lets the callback set the flag read by the wait.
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
        // Both the callback and the session's logged-in state must hold before orders are placed.
        assertTrue(waitFor(() -> done[0] && session().getUser().isLoggedIn()));
    }

    private void place(String item, int qty, String options) throws Exception {
        // No other payments are added.
        place(item, qty, options, null);
    }

    /** A pickup order of one line, as the signed-up user's own diner, with the other payments (a donation) given. */
    private void place(String item, int qty, String options, String otherPayments) throws Exception {
        placePickup(session().getUser().getDisplayName(), "Ana Pop", item, qty, options, otherPayments);
    }

    /** What the stand-in took for the order placed n-th, as the app shows an amount. */
    private String paid(int n) {
        // Locale.US keeps a point as the separator on any default locale; a total of 9.0 reads
        // "9.00".
        return String.format(Locale.US, "%.2f", Orders.placed(backend).get(n).get("total").getAsDouble());
    }

    private OrderHistoriesActivity openHistory() throws Exception {
        // Most tests place exactly two orders.
        return openHistory(2);
    }

    private OrderHistoriesActivity openHistory(int orders) throws Exception {
        OrderHistoriesActivity list = launch(OrderHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderHistoriesActivity.class)).get();
        // The wait ends once the adapter lists the expected count; a list stuck at another count
        // fails it.
        assertTrue(waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() == orders));
        return list;
    }

    private static ListView rows(OrderHistoriesActivity list) {
        // The ListView is child 0 of the first OrderHistoriesView in the container; null if none
        // is there.
        ViewGroup container = list.findViewById(R.id.oh_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof OrderHistoriesView)
                return (ListView) ((ViewGroup) container.getChildAt(i)).getChildAt(0);
        }
        return null;
    }

    /** A row of the list as it shows: it must be on screen, sized and read something. */
    private View row(OrderHistoriesActivity list, int position) throws Exception {
        // settle first, so the row has been laid out before its size is checked.
        settle();
        View row = rows(list).getChildAt(position);
        assertTrue(row != null && row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        assertTrue(texts(row).length() > 0);
        return row;
    }

    /** Taps a row of the list, as a person does; returns the detail screen once it shows the order. */
    private OrderHistoryActivity open(OrderHistoriesActivity list, int position) throws Exception {
        ListView rows = rows(list);
        // performItemClick goes through the list's own click handling, as a tap does, with the
        // row's view and id.
        rows.performItemClick(row(list, position), position, rows.getItemIdAtPosition(position));
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), detail.getComponent().getClassName());
        OrderHistoryActivity activity = launch(OrderHistoryActivity.class, detail).get();
        // The detail screen loads the order after launch, so the wait ends once the selections
        // view exists.
        assertTrue(waitFor(() -> selections(activity) != null));
        return activity;
    }

    /** The first view of the type under the root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked before its children, so an outer match wins over inner ones.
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

    /** The words shown under the root, one line each. */
    private static String texts(View root) {
        StringBuilder words = new StringBuilder();
        // Only shown, non-empty TextViews add a line; hidden text is skipped.
        if (root.isShown() && root instanceof TextView && ((TextView) root).length() > 0)
            words.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                words.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return words.toString();
    }

    private static OrderSelectionsView selections(OrderHistoryActivity activity) {
        return find(activity.findViewById(R.id.oh_container), OrderSelectionsView.class);
    }

    /** The order as the server now gives it to the detail screen. */
    private Order fetch(String orderId) throws Exception {
        final Order[] order = new Order[1];
        // The task's result is stored from continueWith; if it fails the result stays null and the
        // wait fails.
        session().getCheckoutService().fetchConfig(orderId, null, new bolts.CancellationTokenSource().getToken())
                .continueWith(task -> order[0] = task.getResult());
        assertTrue(waitFor(() -> order[0] != null));
        return order[0];
    }

    @Test
    public void historyListsThePlacedOrdersAtWhatWasPaid() throws Exception {
        placeOrders();
        OrderHistoriesActivity list = openHistory();
        // newest first; an amount shows its cents raised, without the point
        assertTrue(texts(row(list, 0)).contains(paid(1).replace(".", "")));
        assertTrue(texts(row(list, 1)).contains(paid(0).replace(".", "")));

        OrderHistoryActivity detail = open(list, 0);
        assertTrue(detail.getSupportActionBar().getTitle().toString().startsWith("Pizza Uno"));
        String shown = texts(selections(detail));
        // The payment shows in the detail as a minus amount, and a 0.00 follows.
        assertTrue(shown, shown.contains("-" + paid(1)));
        assertTrue(shown, shown.contains("0.00"));
    }

    /** Opens a branch from the nearby list, as the list opens it: its restaurant is kept with that branch alone. */
    private void openFromNearby(String code) throws Exception {
        Location here = new Location("test");
        here.setLatitude(52.501);
        here.setLongitude(13.418);
        // A pickup search around the given point; the wait ends when the task completes, whatever
        // its outcome.
        final Task<List<Branch>> search = session().getDelivery().searchNearbyRestaurants(here, false, OrderType.PICKUP,
                new bolts.CancellationTokenSource().getToken());
        assertTrue(waitFor(search::isCompleted));
        // Only the branch whose code matches is opened, with the intent the nearby list itself
        // would build.
        for (Branch branch : search.getResult()) {
            if (code.equals(branch.getCode()))
                launch(RestaurantActivity.class, IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(), branch, null, OrderType.PICKUP, "list"));
        }
    }

    @Test
    public void anOrderAtABranchTheKeptRestaurantLacksIsOpened() throws Exception {
        // Dropping the cache first leaves no restaurant kept but the one opened from the nearby
        // list.
        FreshCache.drop();
        placeOrders();
        openFromNearby("UNO-XBERG");
        OrderHistoriesActivity list = openHistory();
        // The order's row and detail still name the branch it was placed at, not the one opened.
        assertTrue(texts(row(list, 0)).contains("Pizza Uno Mitte"));

        OrderHistoryActivity detail = open(list, 0);
        assertEquals("Pizza Uno Mitte", detail.getSupportActionBar().getTitle().toString());
        assertTrue(texts(selections(detail)).contains("Torstrasse"));
    }

    @Test
    public void aDeliveryAndAPickupAreEachTitledWithTheirPlace() throws Exception {
        signUp();
        place("i4", 2, "[]");
        // 5 lemonades (17.50 and 5.00 packaging) delivered to Torstrasse, in the zone Mitte (2.50)
        place(session().getUser().getDisplayName(), "Ana Pop", "i4", 5, "[]", "orderType", "1", "addressStreet", "Torstrasse",
                "addressLatitude", "52.527", "addressLongitude", "13.404");
        OrderHistoriesActivity list = openHistory();
        String delivery = texts(row(list, 0));
        // each row titled with its place; the delivery's price (its cents raised) with nothing added to it
        assertTrue(delivery, delivery.startsWith("Pizza Uno Mitte\n") && delivery.endsWith("\n2500\n"));
        assertTrue(texts(row(list, 1)).startsWith("Pizza Uno Mitte\n"));
        String shown = texts(selections(open(list, 0)));
        assertTrue(shown, shown.contains("Delivery fee\n250\n") && shown.contains("Balance due\n0.00\n"));
    }

    @Test
    public void aPaidDonationShowsInThePayersOrderWithNothingDue() throws Exception {
        signUp();
        // 2 lemonades with their packaging (9.00), and a donation of 4.00 paid with them
        place("i4", 2, "[]", "[{\"amount\":4.0,\"beneficiaryType\":\"stm\"}]");
        String shown = texts(selections(open(openHistory(1), 0)));
        assertTrue(shown, shown.contains("Donation\nDonation: 4.00"));
        assertTrue(shown, shown.contains("Balance due\n0.00"));
    }

    @Test
    public void anOrderWithOptionsIsOpenedAndReviewed() throws Exception {
        placeOrders();
        OrderHistoryActivity detail = open(openHistory(), 1);
        String shown = texts(selections(detail));
        assertTrue(shown, shown.contains("Large") && shown.contains("Olives"));
        // the line's options read one under another
        ViewGroup options = find(selections(detail), CartItemView.class).findViewById(R.id.cds_options);
        // Each option's top must be at or below the previous option's bottom, i.e. stacked rather
        // than side by side.
        for (int i = 1; i < options.getChildCount(); i++)
            assertTrue(options.getChildAt(i).getTop() >= options.getChildAt(i - 1).getBottom());
        String orderId = detail.getIntent().getStringExtra("OrderHistoryId");
        // The freshly fetched order must still allow a review before the flow starts.
        assertTrue(ReviewFlowFactory.canReview(fetch(orderId)));

        // The first action button under the selections opens the review flow.
        tap(find(selections(detail), LormevoActionButton.class));
        ReviewFlowView flow = find(detail.findViewById(R.id.oh_container), ReviewFlowView.class);
        tap(flow.findViewById(R.id.sw_four));
        tap(find(flow.findViewById(R.id.srv_tag_cloud), LormevoActionButton.class));
        tap(find(flow, ReviewFooterView.class));
        // The user's own lines are then rated one by one (thumbs); the next press sends the review.
        tap(flow.findViewById(R.id.rmiv_up));
        tap(find(flow, ReviewFooterView.class));

        // Fetched again after sending: no further review allowed, the score set and the tag kept.
        Order reviewed = fetch(orderId);
        assertFalse(ReviewFlowFactory.canReview(reviewed));
        assertEquals(4, reviewed.getDeliveryAddress().getScore());
        assertTrue(reviewed.getDeliveryAddress().getTags().contains("cold"));
    }

    @Test
    public void aLineWithOptionsIsOrderedAgainAtItsRestaurant() throws Exception {
        // The preference turns reordering on before any screen reads it.
        CoreManager.getPreferences().edit().putBoolean("enable_reorder", true).commit();
        placeOrders();
        OrderHistoryActivity detail = open(openHistory(), 1);
        // The line offers "Reorder this"; no restaurant is open, so its own opens under the dish.
        tap(find(selections(detail), CartItemView.class));
        // The dialog's first choice starts the reorder.
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.la_container);
        tap(choices.getChildAt(0));
        // the newest started first
        Intent reorder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MenuOptionsActivity.class.getName(), reorder.getComponent().getClassName());
        assertEquals("i1", reorder.getStringExtra("itemId"));
        // Two activities were started: the dish and then its restaurant.
        Intent restaurant = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), restaurant.getComponent().getClassName());

        // The restaurant is launched first, so a payment method exists before the dish is added.
        launch(RestaurantActivity.class, restaurant);
        assertTrue(waitFor(() -> session().getPaymentMethod() != null));
        MenuOptionsActivity dish = launch(MenuOptionsActivity.class, reorder).get();
        // The line's choices stand: the button goes through the pages of choices and then adds it.
        for (int page = 0; page < 4 && session().getPaymentMethod().getPrimarySeat().getCartItems().isEmpty(); page++) {
            tap(dish.findViewById(R.id.nofv_select_btn));
        }

        assertTrue(waitFor(() -> !session().getPaymentMethod().getPrimarySeat().getCartItems().isEmpty()));
        OrderLine again = session().getPaymentMethod().getPrimarySeat().getCartItems().values().iterator().next();
        assertEquals("i1", again.getMenuItem().getId());
        // The line comes back with both of its choices.
        assertEquals(2, again.getSelections().size());
    }

    @Test
    public void aHistoryRecordOnTheUsersTopicReloadsTheOpenList() throws Exception {
        signUp();
        place("i1", 1, "[]");
        OrderHistoriesActivity list = launch(OrderHistoriesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderHistoriesActivity.class)).get();
        // The list shows one order before the second is placed.
        assertTrue(waitFor(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() == 1));
        // The stand-in tells the user's history topic of the new order (History.checkout).
        place("i4", 1, "[]");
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
        // Only the confirmed flag differs: confirmed allows a review, a new Order does not.
        Order allowed = new Order();
        allowed.setConfirmed(true);
        assertTrue(ReviewFlowFactory.canReview(allowed));
        assertFalse(ReviewFlowFactory.canReview(new Order()));
    }
}
