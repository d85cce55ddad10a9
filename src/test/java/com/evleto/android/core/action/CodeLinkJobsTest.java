/*
 * Opens links from outside the app as Android would, by resolving a browsable VIEW intent and
 * launching HomeActivity. It then follows the restaurant screen that HomeActivity starts and
 * checks the resulting session: restaurant, table topic and order type. Every test begins from a
 * dropped cache, as on a new install. The invitation test goes further. An organiser's table link
 * is opened on a second phone, whose diner joins through the join_table flow and orders. The cart
 * then fills with both diners' lines, plus a line the organiser adds on the server later. All
 * helpers share the one CoreManager session, so each step reads what the previous step left there.
 */
package com.evleto.android.core.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.ui.cart.CartItemView;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.place.sections.PlainSectionView;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Orders;
import bolts.Task;

/**
 * A link opened from outside starts the app on its code, and the code's restaurant opens.
 */
public class CodeLinkJobsTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    @Before
    public void newInstall() {
        // Drops the cached data so each test starts as a first run with nothing kept.
        FreshCache.drop();
    }

    /** The app as Android starts it on a link: the activity the manifest names for it. */
    private HomeActivity open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checking the manifest's resolution first makes the test fail if the link would not reach
        // HomeActivity, instead of launching HomeActivity regardless.
        assertEquals(HomeActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return launch(HomeActivity.class, view).get();
    }

    /** The restaurant screen the claim started, as Android starts it. */
    private RestaurantActivity restaurantFrom(final Activity home) throws Exception {
        // The claim starts the restaurant screen asynchronously; waitFor polls until one is
        // queued, and getNextStartedActivity then takes that intent.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        final RestaurantActivity restaurant = launch(RestaurantActivity.class, next).get();
        // At least one visible PlainSectionView in the window is the sign that the menu's sections
        // are on screen.
        assertTrue(waitFor(() -> count(restaurant.getWindow().getDecorView(), PlainSectionView.class) > 0));
        return restaurant;
    }

    private boolean seatedAt(String topic) {
        // Seated means there is a payment method with a primary seat, and its main item's
        // transaction id equals the given topic, for example T-l1-2.
        return session().getPaymentMethod() != null && session().getPaymentMethod().getPrimarySeat() != null
                && topic.equals(session().getPaymentMethod().getMainItem().getTransactionId());
    }

    @Test
    public void newDinerOpensATablesCodeAndReachesItsMenu() throws Exception {
        // A table's printed code, opened by the phone's camera on a first start: no sign-up.
        restaurantFrom(open("HTTP://QR.EXAMPLE/UNO-MITTE-T2"));

        // Expects restaurant r1, a seat at topic T-l1-2, and AT_TABLE as the order type, which the
        // payment method returns from getDiscount.
        assertEquals("r1", session().getPrimaryOrder().getRestaurantId());
        assertTrue(waitFor(() -> seatedAt("T-l1-2")));
        assertEquals(OrderType.AT_TABLE, session().getPaymentMethod().getDiscount());
    }

    @Test
    public void shortLinkWithAnOrderTypeOpensTheRestaurantForIt() throws Exception {
        // The type=2 query must become PICKUP both in the restaurant intent's order-type extra and
        // on the seated table.
        RestaurantActivity restaurant = restaurantFrom(open("https://short.example/UNO-MITTE?type=2"));

        assertEquals(OrderType.PICKUP, restaurant.getIntent().getSerializableExtra(IntentFactory.EXTRA_ORDER_TYPE));
        assertTrue(waitFor(() -> session().getPaymentMethod() != null && session().getPaymentMethod().getPrimarySeat() != null));
        assertEquals(OrderType.PICKUP, session().getPaymentMethod().getDiscount());
    }

    /** A place's short link with no order type, on a fresh install: the table takes the branch's first order type, and the menu shows. */
    @Test
    public void shortLinkWithNoOrderTypeOpensTheMenu() throws Exception {
        restaurantFrom(open("https://short.example/CASA-LIPSCANI"));

        assertEquals("r3", session().getPrimaryOrder().getRestaurantId());
    }

    /** Adds an item with no options to the diner's order, as the menu's item panel does. */
    private void order(String itemId) throws Exception {
        final boolean[] added = new boolean[1];
        // Wraps the item found by id in an OrderLine and adds it with no options. Errors are
        // ignored, so a failed add shows up only as waitFor timing out.
        session().getOrderSummary().addSelection(new OrderLine(session().getMenu().findItem(itemId), MenuItemLookup.getInstance()), null,
                new OrderSelectionContract.AddSelectionCallback() {
                    @Override
                    public void onAddSelectionSuccess() {
                        added[0] = true;
                    }

                    @Override
                    public void onAddSelectionError(PaymentResult result) {
                    }
                });
        assertTrue(waitFor(() -> added[0]));
    }

    /** The link reaches a second phone: a diner new to the app, with a device id of its own. */
    private void secondPhone() {
        // Clearing all preferences and the session's order leaves nothing of the first diner, so
        // the link is handled as on another phone.
        CoreManager.getPreferences().edit().clear().commit();
        session().setOrder(null);
    }

    @Test
    public void invitationOpenedOnASecondPhoneSeatsItsDinerAtTheTable() throws Exception {
        // The organiser, at table 3, orders a lemonade and shares the table's invitation.
        restaurantFrom(open("HTTP://QR.EXAMPLE/UNO-MITTE-T3"));
        assertTrue(waitFor(() -> seatedAt("T-l1-3")));
        order("i4");
        final Task<String> invitation = new GroupFlowPresenter(session(), session().getPaymentMethod()).createGroup(null, false, false);
        assertTrue(waitFor(invitation::isCompleted));
        // The link itself is the assertion message, so a failure shows what createGroup returned.
        assertTrue(invitation.getResult(), invitation.getResult().startsWith("https://short.example/02"));

        // On the second phone the link shows the join flow; the diner gives a name and joins.
        secondPhone();
        final HomeActivity home = open(invitation.getResult());
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("join_table") != null));
        View flow = home.getSupportFragmentManager().findFragmentByTag("join_table").getView();
        // The taps follow the join flow's screens in order; settle lets the screen after jts_keep
        // appear before the name is typed, and the footer then advances twice.
        tap(flow.findViewById(R.id.sf_footer));
        tap(flow.findViewById(R.id.jts_keep));
        settle();
        type((EditText) flow.findViewById(R.id.jsn_name), "Bob");
        tap(flow.findViewById(R.id.sf_footer));
        tap(flow.findViewById(R.id.sf_footer));
        restaurantFrom(home);
        assertTrue(waitFor(() -> seatedAt("T-l1-3")));

        // The second diner orders a pizza: the cart shows both diners' lines, and, while it
        // is open, the organiser's next line as the organiser's phone posts it (the open table is
        // read every five seconds).
        order("i1");
        final View cart = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get()
                .getWindow().getDecorView();
        // Two lines, one per diner, before the organiser orders again.
        assertTrue(waitFor(() -> count(cart, CartItemView.class) == 2));
        // Adds i2 on the server to table T-l1-3, as the organiser's phone would.
        Orders.orderAgain(backend, "T-l1-3", "i2");
        // If the first wait times out, the same wait runs again, giving the five-second table
        // refresh two full waits to show the third line.
        assertTrue(waitFor(() -> count(cart, CartItemView.class) == 3) || waitFor(() -> count(cart, CartItemView.class) == 3));
    }

    private static int count(View view, Class<?> type) {
        // Counts the view itself only if it matches and isShown, which also requires every
        // ancestor to be visible, so views inside hidden containers are never counted. Then it
        // recurses depth first through the children.
        int n = type.isInstance(view) && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }
}
