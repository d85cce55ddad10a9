/*
 * Drives the app end to end under Robolectric, with no person's taps but the test's own. Helpers
 * seat a diner at a table by a scanned code, add menu items to the session's order summary, open
 * CheckoutActivity and move between its panes through the avatar row under cs_indicator (child 0
 * the group's pane, child 1 the diner's own). Each test then checks the screen and what the
 * backend recorded or charged, read through Orders. All steps share the CoreManager session and
 * its preferences, so acting as a second phone means logging out, clearing preferences and the
 * order, and later writing back a saved copy. The restaurant field is set only by seat, which must
 * run before order or openCart.
 */
package com.evleto.android.core.ui.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evleto.android.core.ui.checkout.CheckoutJobsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.ui.cart.CartFooterItem;
import com.evleto.android.core.ui.cart.CartSummaryView;
import com.evleto.android.core.ui.cart.CartTotalsView;
import com.evleto.android.core.ui.cart.DinerSelectionsView;
import com.evleto.android.core.ui.cart.GroupOrderSummaryView;
import com.evleto.android.core.ui.checkout.hipwizard.ArrivalStep;
import com.evleto.android.core.ui.checkout.hipwizard.SummaryStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationInfoStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationSentStep;
import com.evleto.android.core.ui.home.HomeActivity;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.ui.widgets.HipCardEditText;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.lormevo.android.widgets.buttons.SlideInPlaceButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import backend.Orders;

/**
 * From the start: a diner seated at a table by its printed code starts a group order from the
 * cart, shares the invitation and, as the organiser, confirms the group's payment by card; at a
 * table without online payment the organiser confirms by the pane's footer; a diner who joins by
 * the invitation pays by card her share of the group's discount, and the organiser's order then
 * charges what is still due.
 */
public class GroupOrderJobsTest extends AppTest {

    /**
     * Set by seat and read by order and openCart; it stays null in a test that never seated, so
     * those helpers need seat to have run first.
     */
    private ActivityController<RestaurantActivity> restaurant;

    /**
     * Reads the singleton on every call, so after a logout, setOrder(null) or a new login the test
     * sees the session's current state rather than a kept reference.
     */
    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Runs before every test, so each starts after FreshCache.drop instead of from the table, menu
     * or login an earlier test left behind.
     */
    @Before
    public void newInstall() {
        FreshCache.drop();
    }

    @Test
    public void organiserStartsSharesAndConfirmsAGroupOrder() throws Exception {
        // Kreuzberg's table 1 takes card payments
        final View root = startGroupOrder("UNO-XBERG-T1");
        // The indicator's first child holds one avatar per pane; it is kept here because the share
        // and back taps change the screen before the own pane's avatar is tapped.
        ViewGroup avatars = (ViewGroup) ((ViewGroup) root.findViewById(R.id.cs_indicator)).getChildAt(0);
        tap(root.findViewById(R.id.gss_btn_share));
        // the table's invitation link goes to the apps the phone shares with
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        assertTrue(((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("https://short.example/02"));
        // Leaves the share screen for the cart's panes, which must show before an avatar can be
        // tapped.
        tap(root.findViewById(R.id.gss_back_link));

        // the organiser's own pane: confirmed and paid by a card typed in, the terms agreed
        tap(avatars.getChildAt(1));
        payByTypedCard(root);

        // the lemonade with its packaging, paid by the typed card (Order/confirm), goes with the confirmation
        assertTrue(waitFor(() -> find(root, ConfirmationSentStep.class) != null));
        // The primary seat's coupon holds the payment made from this pane: its masked card must
        // end in the last four digits typeNewCard typed, and its amount must be 4.5.
        Payment paid = session().getPaymentMethod().getPrimarySeat().getCoupon();
        assertEquals("**** 1111", paid.getMaskedCard());
        assertEquals(4.5, paid.getAmount(), 0.001);
        // Only the last record for the order's transaction is checked, so the confirmation must be
        // the newest call the backend took for it, after any payment call.
        List<String> records = Orders.records(backend, session().getPaymentMethod().getMainItem().getTransactionId());
        assertEquals("Table.confirmDiner", records.get(records.size() - 1));

        // "Done", a plain button on the footer, closes the cart: the menu shows again
        Activity checkout = (Activity) find(root, ConfirmationSentStep.class).getContext();
        SlideInPlaceButton footer = find(root, SlideInPlaceButton.class);
        // The footer's button must read the "Done" string and be seen before it is tapped; a null
        // text fails the assertion without calling seen.
        TextView done = CheckoutJobsTest.text(footer, root.getResources().getString(R.string.misc_done));
        assertTrue(done != null && seen(done));
        tap(footer);
        assertTrue(checkout.isFinishing());
        // back on the menu, the cart opened again by its button shows the organiser's pane as paid
        View cart = openCart().getWindow().getDecorView();
        // Child 1 of the avatar row is the organiser's own pane again; it must now carry the
        // cart_paid text.
        tap(((ViewGroup) ((ViewGroup) cart.findViewById(R.id.cs_indicator)).getChildAt(0)).getChildAt(1));
        assertTrue(CheckoutJobsTest.text(cart, root.getResources().getString(R.string.cart_paid)) != null);
    }

    @Test
    public void organiserConfirmsAGroupOrderAtACashTable() throws Exception {
        // Mitte's table 1 takes no online payment
        View root = startGroupOrder("UNO-MITTE-T1");
        // At this table the share screen is skipped straight away through its back link.
        tap(root.findViewById(R.id.gss_back_link));
        // the group's summary: the balance is what the diners' rows add up to
        ViewGroup summary = find(root, GroupOrderSummaryView.class);
        int rows = 0;
        for (int i = 0; i < summary.getChildCount() - 1; i++) {
            rows += cents(summary.getChildAt(i));
        }
        assertEquals(rows, cents(summary.getChildAt(summary.getChildCount() - 1)));
        // The own pane, then its unconfirmed control, confirms the order directly; no card or
        // payment step follows at this table.
        tap(((ViewGroup) ((ViewGroup) root.findViewById(R.id.cs_indicator)).getChildAt(0)).getChildAt(1));
        tap(root.findViewById(R.id.cfc_unconfirmed));
        // confirmed without a card: the table has the organiser's confirmation
        List<String> records = Orders.records(backend, session().getPaymentMethod().getMainItem().getTransactionId());
        assertEquals("Table.confirmDiner", records.get(records.size() - 1));
        TextView confirmed = root.findViewById(R.id.cfc_text);
        // The message carries visibility and text, so a failure shows which of the two was
        // missing.
        assertTrue(confirmed.isShown() + " " + confirmed.getText(), confirmed.isShown() && confirmed.getText().length() > 0);
    }

    @Test
    public void joinedDinerPaysHerShareAndTheOrganiserWhatIsStillDue() throws Exception {
        // The whole two-phone flow runs first, with the choice of paying what is still due
        // including the balance; this test then adds a second round on top.
        organiserChecksOutAfterBeaPaid(R.id.cib_include_balance);

        // a second round, under 30.00 on its own: the organiser's pane reads her Diavola at 10.00; paid from
        // there by her saved card, the step where she confirms shows and charges it with no 10% off
        session().getOrderSummary().addSelection(new OrderLine(session().getMenu().findItem("i2"), MenuItemLookup.getInstance()), null, null);
        settle();
        final View root = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get()
                .getWindow().getDecorView();
        // The organiser's own pane; amounts show cents without the point, so 10.00 reads as
        // "1000".
        tap(((ViewGroup) ((ViewGroup) root.findViewById(R.id.cs_indicator)).getChildAt(0)).getChildAt(1));
        assertTrue(CheckoutJobsTest.text(root, "Diavola") != null && CheckoutJobsTest.text(root, "1000") != null);
        tap(root.findViewById(R.id.cfc_unconfirmed));
        // The first listed saved card is taken as it is; nothing is typed, unlike typeNewCard.
        tap(((ViewGroup) root.findViewById(R.id.cp_cards)).getChildAt(0));
        tap(find(root, SlideInPlaceButton.class));
        TextView total = find(root, ConfirmationInfoStep.class).findViewById(R.id.cci_authorized_value);
        // The authorized value fills in later, so the wait must end before the exact "10.00€" text
        // is compared.
        assertTrue(waitFor(() -> total.getText().length() > 0));
        assertEquals("10.00€", total.getText().toString());
        // The terms are agreed before the final slide; the slide confirms and charges.
        tap(root.findViewById(R.id.cci_agreement));
        slide(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> find(root, ConfirmationSentStep.class) != null));
        // Three charges in all: the joining diner's, the organiser's first checkout and this
        // round's 10.0.
        List<Double> charged = Orders.charged(backend);
        assertTrue(charged + "", charged.size() == 3 && charged.contains(10.0));
    }

    @Test
    public void organiserPaysHerOwnBalanceAfterAJoinedDinerPaidHerShare() throws Exception {
        // The same flow paying only her own share; there the due and own amounts read alike, so
        // every assertion in the helper holds for both choices.
        organiserChecksOutAfterBeaPaid(R.id.cib_own_balance);
    }

    @Test
    public void aDishAddedFromTheMenuAfterTheCartWasOpenedCountsForTheDiscount() throws Exception {
        // Kreuzberg's table 1, one diner: a large Diavola (13.00) from the menu, the cart opened, then Back
        seat("UNO-XBERG-T1");
        // Each word is tapped on the menu in turn: category, dish, size, skipping extras, then the
        // panel's add button.
        order("Pizzas", "Diavola", "Large", "Skip", "Add to cart");
        // The cart is opened and left by Back before the second dish, so the discount has to be
        // worked out again when it opens later.
        pressBack(openCart());
        // a large Truffle special (19.00) from the menu: 32.00, over 30.00; the cart opened again takes the 10% off
        order("Pizzas", "Truffle special", "Large", "Add to cart");
        final View root = openCart().getWindow().getDecorView();
        // The 10% row appears only once the cart has recalculated, hence the wait rather than a
        // direct lookup.
        assertTrue(waitFor(() -> CheckoutJobsTest.text(root, "10% from 30.00") != null));
        // Scrolls the selections to the bottom and settles layout, so the discount row is on
        // screen before seen checks it.
        find(root, DinerSelectionsView.class).fullScroll(View.FOCUS_DOWN);
        settle();
        assertTrue(seen(CheckoutJobsTest.text(root, "10% from 30.00")));
        // the cart's Checkout, on to the summary; paid by a card typed in, she is charged the summary's TOTAL
        tap(CheckoutJobsTest.holder(root, root.getResources().getString(R.string.cart_checkout)));
        toSummary(root);
        ViewGroup summary = find(find(root, SummaryStep.class), CartSummaryView.class);
        // The summary's last row is the TOTAL, read in cents before paying.
        int total = cents(summary.getChildAt(summary.getChildCount() - 1));
        tap(find(root, SlideInPlaceButton.class));
        typeNewCard(root);
        slide(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> CheckoutJobsTest.shows(root, R.string.joinFlow_orderPlacedTitle)));
        // Exactly one charge, equal to the TOTAL in euros: a TOTAL reading 2880 would have to be
        // charged as 28.8.
        assertEquals(Arrays.asList(total / 100.0), Orders.charged(backend));
    }

    /** Taps the words one after another on the menu: a dish, its choices and the panel's button add it. */
    private void order(String... words) throws Exception {
        for (String word : words) {
            // Each word is looked up on the current restaurant window at tap time, so a panel
            // opened by one tap is searched for the next word.
            tap(CheckoutJobsTest.holder(restaurant.get().getWindow().getDecorView(), word));
        }
    }

    /**
     * At Kreuzberg's table 2 a diner who joins by the invitation pays by card her share of the
     * table's 10% off; back on her phone the organiser checks out the table with the given choice
     * of what she pays: what is still due, her own share, either way; after her order one Back
     * closes the checkout and the cart shows nothing below zero.
     */
    private void organiserChecksOutAfterBeaPaid(int choice) throws Exception {
        // the organiser's lemonade, then the table's invitation
        View first = startGroupOrder("UNO-XBERG-T2");
        // Sharing puts the invitation into the chooser's wrapped EXTRA_TEXT.
        tap(first.findViewById(R.id.gss_btn_share));
        String text = ((Intent) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://short.example/")).split("\\s")[0];
        // A copy of every preference is taken while the organiser is signed in, so it can be
        // written back after the second phone clears them.
        Map<String, ?> organisersPhone = new HashMap<>(CoreManager.getPreferences().getAll());
        // The organiser's table is kept to be set on the session again once she logs back in.
        Restaurant organisersTable = session().getPrimaryOrder();

        // a second phone, where Bea signs up; the link seats her, and she orders two Diavolas and a Margherita
        session().getTotals().logout();
        CoreManager.getPreferences().edit().clear().commit();
        session().setOrder(null);
        // signIn returns only after the sign-up callback reported success.
        signIn(c -> session().getTotals().signup("Bea", "Roth", "bea@example.org", "secret12", null, false, c));
        // The invitation link arrives as a browsable VIEW intent, as from a tapped link.
        final HomeActivity home = launch(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)).get();
        // The join flow is a fragment tagged "join_table", added some time after launch.
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("join_table") != null));
        View flow = home.getSupportFragmentManager().findFragmentByTag("join_table").getView();
        tap(flow.findViewById(R.id.sf_footer));
        tap(flow.findViewById(R.id.jts_keep));
        type((EditText) flow.findViewById(R.id.jsn_name), "Bea");
        tap(flow.findViewById(R.id.sf_footer));
        tap(flow.findViewById(R.id.sf_footer));
        // The join flow ends by starting the restaurant screen; that recorded intent is launched
        // here.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        launch(RestaurantActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(waitFor(() -> session().getMenu() != null && session().getMenu().findItem("i2") != null));
        // Two i2, one i1 and one i4, each followed by settle so every addition is in before the
        // next.
        for (String item : new String[] {"i2", "i2", "i1", "i4"}) {
            session().getOrderSummary().addSelection(new OrderLine(session().getMenu().findItem(item), MenuItemLookup.getInstance()), null, null);
            settle();
        }

        // 35.50 at the table, over 30.00: the summary's rows and balance take the 10% off (37.50 with the packaging)
        final View root = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get()
                .getWindow().getDecorView();
        ViewGroup avatars = (ViewGroup) ((ViewGroup) root.findViewById(R.id.cs_indicator)).getChildAt(0);
        tap(avatars.getChildAt(0));
        ViewGroup summary = find(root, GroupOrderSummaryView.class);
        // Two diners' rows and the balance row.
        assertEquals(3, summary.getChildCount());
        assertEquals(cents(summary.getChildAt(0)) + cents(summary.getChildAt(1)), cents(summary.getChildAt(2)));
        // The balance after the 10% off must read 3395 cents.
        assertEquals(3395, cents(summary.getChildAt(2)));
        // Bea's own pane, paid by a card typed in: the stand-in charges the TOTAL it shows and her lemonade's
        // packaging, which a pane at a table does not list (the cart lists it on delivery and pickup panes)
        tap(avatars.getChildAt(1));
        // The pane's TOTAL is read before paying, since the payment steps replace the pane.
        CartTotalsView totals = find(root, CartTotalsView.class);
        int shown = cents(totals.getChildAt(totals.getChildCount() - 1));
        payByTypedCard(root);
        assertTrue(waitFor(() -> find(root, ConfirmationSentStep.class) != null));
        List<Double> charged = Orders.charged(backend);
        assertEquals(1, charged.size());
        // The charge is the shown TOTAL plus 1.0 of packaging: a TOTAL of 3060 cents would be
        // charged 31.6.
        assertEquals(shown / 100.0 + 1.0, charged.get(0), 0.001);
        double beaPaid = charged.get(0);

        // the organiser's phone again: its settings, her login and her table, which reads Bea's payment
        session().getTotals().logout();
        settle();
        SharedPreferences.Editor settings = CoreManager.getPreferences().edit().clear();
        // Values go back by type; any value that is neither Boolean nor Integer is written back as
        // its String.valueOf text.
        for (Map.Entry<String, ?> e : organisersPhone.entrySet()) {
            if (e.getValue() instanceof Boolean) {
                settings.putBoolean(e.getKey(), (Boolean) e.getValue());
            } else if (e.getValue() instanceof Integer) {
                settings.putInt(e.getKey(), (Integer) e.getValue());
            } else {
                settings.putString(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        settings.commit();
        // The order is cleared before logging in and the kept table set only afterwards, together
        // with its current table on the payment.
        session().setOrder(null);
        signIn(c -> session().getTotals().login("ann@example.org", "secret12", c));
        settle();
        session().setOrder(organisersTable);
        session().getPayment().setCurrentTable(organisersTable.getCurrentTable());
        // Waits until the table lists both seats and the second seat holds a coupon, i.e. the
        // other diner's payment has reached this phone.
        assertTrue(waitFor(() -> session().getPaymentMethod().getAllSeats().size() == 2
                && session().getPaymentMethod().getAllSeats().get(1).hasCoupon()));

        // her checkout: the phone, the time, the summary, a card, what she pays
        final CheckoutActivity checkout = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get();
        final View mine = checkout.getWindow().getDecorView();
        // The group's pane, its footer, then phone, arrival time and summary through toSummary.
        tap(((ViewGroup) ((ViewGroup) mine.findViewById(R.id.cs_indicator)).getChildAt(0)).getChildAt(0));
        tap(find(mine, CartFooterItem.class));
        toSummary(mine);
        // the summary counts her own packaging, not Bea's, which Bea paid
        assertEquals(100, summaryCents(mine, R.string.cart_packagingFee));
        assertEquals(315, summaryCents(mine, R.string.cart_subtotal));
        tap(find(mine, SlideInPlaceButton.class));
        // Chooses card payment, which shows the amounts she may pay.
        tap(mine.findViewById(R.id.cpt_card));
        // what is still due is her own share: the lemonade with its packaging, less its 10%
        TextView due = mine.findViewById(R.id.cib_full_amount), own = mine.findViewById(R.id.cib_own_amount);
        // Both amounts must read alike, so either choice charges the same value.
        assertEquals(own.getText().toString(), due.getText().toString());
        assertTrue(seen(due) && seen(own));
        tap(mine.findViewById(choice));
        typeNewCard(mine);
        slide(find(mine, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> CheckoutJobsTest.shows(mine, R.string.joinFlow_orderPlacedTitle)));

        // she is charged what she was shown; the kitchen has every line
        charged = Orders.charged(backend);
        // Two charges: the earlier one and the amount shown as due, parsed as a plain number.
        assertTrue(charged + "", charged.size() == 2 && charged.containsAll(Arrays.asList(beaPaid, Double.valueOf(due.getText().toString()))));
        // The first order placed carries i1, a line ordered on the other phone.
        assertTrue(Orders.placed(backend).get(0).get("sel").toString().contains("i1"));
        Map<String, String> sent = Orders.received(backend, "Order/checkout");
        assertEquals(1.0, Double.parseDouble(sent.get("packFee")), 0.001);
        // The checkout request sends the packaging and the selections' price apart; together they
        // make the amount due.
        assertEquals(Double.parseDouble(due.getText().toString()), Double.parseDouble(sent.get("selPrice")) + 1.0, 0.001);
        // one Back closes the checkout; the cart opened again reads nothing below zero
        pressBack(checkout);
        // A single Back must finish the checkout.
        assertTrue(checkout.isFinishing());
        final View again = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get()
                .getWindow().getDecorView();
        // A newly opened cart must show no text starting with a minus and a digit.
        assertEquals(null, negative(again));
    }

    /** The first amount shown below zero (the rows read -1 and a raised 50), if any. */
    private static String negative(View view) {
        // Only shown TextViews count; a match needs a minus followed by a digit at the start, such
        // as "-1".
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().matches("-\\d.*")) {
            return ((TextView) view).getText().toString();
        }
        // The instanceof test in the loop's condition stops the walk at views that are not groups;
        // the search is depth first and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = negative(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From the cart's footer: the phone validated by its code, the first time, the summary. */
    private void toSummary(final View root) throws Exception {
        // The phone number is typed and submitted; a screen with a send button for the code must
        // then show.
        type((EditText) root.findViewById(R.id.npf_phone), "030123456");
        tap(root.findViewById(R.id.npf_done));
        assertTrue(waitFor(() -> root.findViewById(R.id.scf_send) != null && root.findViewById(R.id.scf_send).isShown()));
        tap(root.findViewById(R.id.scf_send));
        // The code is read from what the backend sent to that number, one character per box, so it
        // needs at least four characters.
        String code = backend.sentCode("030123456");
        for (int i = 0; i < 4; i++) {
            type((EditText) root.findViewById(new int[] {R.id.ml_box1, R.id.ml_box2, R.id.ml_box3, R.id.ml_box4}[i]), code.substring(i, i + 1));
        }
        // The arrival step's first time choice is tapped through its parent row, then Continue
        // opens the summary.
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null && find(root, ArrivalStep.class).findViewById(R.id.tii_text) != null));
        tap((View) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent());
        tap(find(root, SlideInPlaceButton.class));
    }

    /** The sign-up or log-in that the call starts, answered. */
    private void signIn(Consumer<SessionService.LoginCallback> call) throws Exception {
        // A one-element array lets the anonymous callback set a flag the method can read after it
        // returns.
        final boolean[] in = new boolean[1];
        call.accept(new SessionService.LoginCallback() {
            @Override
            public void onUserLoggedInSuccess(UserInfo u, SessionService.OrderHistoryCallback c, boolean b) {
                in[0] = true;
            }

            // An error is ignored here; the flag stays false and the wait's assertion fails
            // instead.
            @Override
            public void onUserLoggedInError(ApiException e) {
            }
        });
        assertTrue(waitFor(() -> in[0]));
    }

    /** The shown pane confirmed and paid by a card typed in (its "Continue" touched), the terms agreed. */
    private void payByTypedCard(View root) throws Exception {
        tap(root.findViewById(R.id.cfc_unconfirmed));
        typeNewCard(root);
        // Continue is touched on the payment step, while the final button after the terms needs a
        // slide.
        touch(find(root, SlideInPlaceButton.class));
        tap(root.findViewById(R.id.cci_agreement));
        slide(find(root, SlideInPlaceButton.class));
    }

    /** The first of the payment step's cards, a new one, typed in and taken. */
    private void typeNewCard(View root) throws Exception {
        // Child 0 of the card list is the entry for a new card; the fields below fill it and
        // pcv_pay takes it.
        tap(((ViewGroup) root.findViewById(R.id.cp_cards)).getChildAt(0));
        type((EditText) ((HipCardEditText) root.findViewById(R.id.cfv_card_number)).getTextView(), "4111111111111111");
        type((EditText) root.findViewById(R.id.cfv_expiration_month), "12");
        type((EditText) root.findViewById(R.id.cfv_expiration_year), "39");
        type((EditText) root.findViewById(R.id.cfv_cvv), "123");
        tap(root.findViewById(R.id.pcv_pay));
    }

    /** A summary row's price in cents (it reads 4 and a raised 50). */
    private static int cents(View row) {
        // Every non-digit is stripped, so "4" with a raised "50" gives 450; a minus sign is
        // stripped too, and a row with no digits throws NumberFormatException.
        return Integer.parseInt(((DescriptionRow) row).getTxSecond().getText().toString().replaceAll("\\D", ""));
    }

    /** The checkout summary's row of the label, in cents. */
    private static int summaryCents(View root, int label) {
        TextView words = CheckoutJobsTest.text(find(root, SummaryStep.class), root.getResources().getString(label));
        // The amount is child 1 of the group holding the label's TextView.
        return Integer.parseInt(((TextView) ((ViewGroup) words.getParent()).getChildAt(1)).getText().toString().replaceAll("\\D", ""));
    }

    /** Seated by the table's code, opened by the phone's camera: the table's menu. */
    private void seat(String table) throws Exception {
        // A fresh diner account is signed up before the table is opened.
        signUpDiner();
        // The table's code arrives as a browsable VIEW intent on the code's address, as a camera
        // scan opens it.
        final HomeActivity home = launch(HomeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("HTTP://QR.EXAMPLE/" + table)).addCategory(Intent.CATEGORY_BROWSABLE)).get();
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        // This is where the restaurant field is set for order and openCart.
        restaurant = launch(RestaurantActivity.class, shadowOf(home).getNextStartedActivity());
        // Waits for the primary seat and for a menu holding i4, which startGroupOrder adds next.
        assertTrue(waitFor(() -> session().getPaymentMethod() != null && session().getPaymentMethod().getPrimarySeat() != null
                && session().getMenu() != null && session().getMenu().findItem("i4") != null));
    }

    /** Back on the menu, the floating cart opens the cart. */
    private CheckoutActivity openCart() throws Exception {
        // Pausing and resuming the menu brings it up to date with the session before the floating
        // cart is tapped.
        restaurant.pause().resume();
        tap(restaurant.get().findViewById(R.id.rm_floating_cart));
        // The cart's activity is launched from the intent the menu recorded.
        return launch(CheckoutActivity.class, shadowOf(restaurant.get()).getNextStartedActivity()).get();
    }

    /** Seated by the table's code, opened by the phone's camera, the diner starts a group order from the cart's group pane. */
    private View startGroupOrder(String table) throws Exception {
        seat(table);
        // One i4 line is the organiser's order before the group is formed.
        session().getOrderSummary().addSelection(new OrderLine(session().getMenu().findItem("i4"), MenuItemLookup.getInstance()), null, null);
        settle();

        View root = launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get()
                .getWindow().getDecorView();
        // the group's pane, by its avatar, and its footer
        tap(((ViewGroup) ((ViewGroup) root.findViewById(R.id.cs_indicator)).getChildAt(0)).getChildAt(0));
        tap(find(root, CartFooterItem.class));
        tap(root.findViewById(R.id.gcs_require_button));
        tap(root.findViewById(R.id.sf_footer));
        type((EditText) root.findViewById(R.id.gsn_name), "Ann");
        tap(root.findViewById(R.id.sf_footer));
        return root;
    }
}
