package com.evleto.android.core.ui.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evleto.android.AppTest;
import com.evleto.android.FreshCache;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Adjustment;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.qrcode.CaptureActivityTest;
import com.evleto.android.core.qrcode.QrCodeScanner;
import com.evleto.android.core.ui.AddCardActivity;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.cart.CartItemView;
import com.evleto.android.core.ui.cart.CartSummaryView;
import com.evleto.android.core.ui.cart.CartTotalsView;
import com.evleto.android.core.ui.cart.CouponView;
import com.evleto.android.core.ui.cart.DinerSelectionsView;
import com.evleto.android.core.ui.checkout.CouponBoxView;
import com.evleto.android.core.ui.checkout.hipwizard.AfterSendOrderStep;
import com.evleto.android.core.ui.checkout.hipwizard.ArrivalStep;
import com.evleto.android.core.ui.checkout.hipwizard.CartStep;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutConfigurationProvider;
import com.evleto.android.core.ui.checkout.hipwizard.ChooseAddressStep;
import com.evleto.android.core.ui.checkout.hipwizard.LoginStep;
import com.evleto.android.core.ui.checkout.hipwizard.NamePhoneStep;
import com.evleto.android.core.ui.checkout.hipwizard.PaymentsStep;
import com.evleto.android.core.ui.checkout.hipwizard.RoomNoStep;
import com.evleto.android.core.ui.checkout.hipwizard.SummaryStep;
import com.evleto.android.core.ui.checkout.hipwizard.TermsValidationStep;
import com.evleto.android.core.ui.checkout.hipwizard.payment.ThreeDSView;
import com.evleto.android.core.ui.home.HomeActivityTest;
import com.evleto.android.core.ui.login.LoginActivity;
import com.evleto.android.core.ui.options.QuantityDialog;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.ui.settings.SettingsActivity;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.ui.widgets.HipCardEditText;
import com.evleto.android.core.ui.widgets.address.AddressItemView;
import com.evleto.android.core.ui.widgets.wizard.WizardPage;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.PriceFormatter;
import com.google.gson.JsonObject;
import com.lormevo.android.widgets.buttons.SlideInPlaceButton;
import com.lormevo.sharethemeal.donation.DonationView;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import backend.Accounts;
import backend.Orders;
import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * From the start: a diner (or a guest) opens "Pizza Uno Mitte" as the place list
 * opens it, adds items as the options screen adds them, opens the cart by the floating cart button
 * and taps through the cart and the checkout wizard of CheckoutActivity against the backend
 * stand-in; then the wizard's steps per order type and state.
 */
public class CheckoutJobsTest extends AppTest {

    private ActivityController<RestaurantActivity> restaurant;

    /** Each job as a new install has it: no addresses or tables kept by an earlier test. */
    @Before
    public void newInstall() {
        FreshCache.drop();
    }

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    void openRestaurant(OrderType type) throws Exception {
        openRestaurant(type, "UNO-MITTE");
    }

    void openRestaurant(OrderType type, String code) throws Exception {
        signUpDiner();
        openAsGuest(type, code);
    }

    void openAsGuest(OrderType type, String code) throws Exception {
        Location here = new Location("test");
        here.setLatitude(52.529);
        here.setLongitude(13.401);
        final Task<List<Branch>> search = session().getDelivery().searchNearbyRestaurants(here, false, type,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> search.isCompleted()));
        Branch branch = null;
        for (Branch b : search.getResult()) {
            if (code.equals(b.getCode())) {
                branch = b;
            }
        }
        Intent intent = IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(), branch, null, type, "list");
        restaurant = launch(RestaurantActivity.class, intent);
        assertTrue(waitFor(() -> session().getMenu() != null && session().getMenu().findItem("i4") != null));
    }

    OrderLine add(String itemId, int count) throws Exception {
        return add(itemId, count, 0);
    }

    /** Adds an item as the options screen does, in the given size (a choice of its first options). */
    OrderLine add(String itemId, int count, int size) throws Exception {
        OrderLine line = new OrderLine(session().getMenu().findItem(itemId), MenuItemLookup.getInstance());
        line.setCount(count);
        if (size > 0) {
            ItemRef sizes = line.getMenuItem().getItemRefs().get(0);
            line.addSelectionFor(sizes);
            line.getSelections().get(sizes).setSelections(Collections.singletonList(size));
        }
        final boolean[] done = new boolean[1];
        session().getOrderSummary().addSelection(line, null, new OrderSelectionContract.AddSelectionCallback() {
            @Override
            public void onAddSelectionSuccess() {
                done[0] = true;
            }

            @Override
            public void onAddSelectionError(PaymentResult result) {
            }
        });
        assertTrue(waitFor(() -> done[0]));
        return line;
    }

    /** Back on the restaurant's menu, the floating cart opens the cart; the restaurant goes to the background. */
    CheckoutActivity openCart() throws Exception {
        restaurant.pause().resume();
        tap(restaurant.get().findViewById(R.id.rm_floating_cart));
        Intent cart = shadowOf(restaurant.get()).getNextStartedActivity();
        restaurant.pause().stop();
        return launch(CheckoutActivity.class, cart).get();
    }

    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void type(View root, int id, String text) throws Exception {
        type((EditText) root.findViewById(id), text);
        settle();
    }

    private void click(View root, int id) throws Exception {
        tap(root.findViewById(id));
    }

    /** The shown text view that reads the given words (the footer spaces its letters out). */
    static TextView text(View view, String words) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().replaceAll("[ \u00A0]", "")
                .equalsIgnoreCase(words.replace(" ", ""))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the words as a person does: the row or button that holds them takes the tap. */
    void tapText(View root, int words) throws Exception {
        tapText(root, root.getResources().getString(words));
    }

    void tapText(View root, String words) throws Exception {
        tap(holder(root, words));
    }

    /** The row or button that holds the words and takes their tap. */
    static View holder(View root, String words) {
        View view = text(root, words);
        assertTrue("nothing reads " + words, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Opens the cart and goes on to the checkout steps through the cart's footer. */
    View checkout() throws Exception {
        final View root = openCart().getWindow().getDecorView();
        tapText(root, R.string.cart_checkout);
        return root;
    }

    /** Whether the screen shows these words (its title). */
    static boolean shows(View root, int words) {
        return text(root, root.getResources().getString(words)) != null;
    }

    /** The name and phone step: the number, the SMS sent, the code that the backend sent typed in. */
    void validatePhone(final View root, String phone) throws Exception {
        sendPhone(root, phone);
        typeCode(root, backend.sentCode(phone));
    }

    /** The name and phone step, then the SMS sent: the code step shows. */
    void sendPhone(final View root, String phone) throws Exception {
        assertTrue(shows(root, R.string.checkout_firstTime_titleNamePhone));
        type(root, R.id.npf_phone, phone);
        click(root, R.id.npf_done);
        assertTrue(waitFor(() -> root.findViewById(R.id.scf_send) != null && root.findViewById(R.id.scf_send).isShown()));
        assertTrue(shows(root, R.string.checkout_firstTime_titlePhone));
        click(root, R.id.scf_send);
        assertTrue(shows(root, R.string.profileInfo_codeTitle));
    }

    void typeCode(final View root, String code) throws Exception {
        for (int i = 0; i < 4; i++) {
            type(root, new int[]{R.id.ml_box1, R.id.ml_box2, R.id.ml_box3, R.id.ml_box4}[i], code.substring(i, i + 1));
        }
    }

    /** A lemonade's checkout, its phone 030123456 sent to be validated. */
    private View phoneSent() throws Exception {
        View root = lemonadeCheckout();
        sendPhone(root, "030123456");
        return root;
    }

    /** A lemonade's pickup checkout: its first step. */
    private View lemonadeCheckout() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        return checkout();
    }

    /** "Didn't get the code?", then the choice of its list. */
    private void noCodeChoice(View root, int choice) throws Exception {
        tapText(root, R.string.phone_mobile_validation_notReceivedKey_title);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        tap(text(choices, choices.getResources().getString(choice)));
    }

    @Test
    public void phoneIsValidatedWithTheSmsCode() throws Exception {
        View root = lemonadeCheckout();
        assertTrue(find(root, NamePhoneStep.class) != null);

        validatePhone(root, "030123456");

        UserInfo user = session().getTotals().getCurrentUser();
        assertEquals("030123456", user.getPhone());
        assertTrue(user.isMarketingOptIn());
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null));
    }

    @Test
    public void aNameClearedAfterThePhoneIsValidatedIsAskedFor() throws Exception {
        final View root = lemonadeCheckout();
        type(root, R.id.npf_name, "Ann Lee");
        validatePhone(root, "030123456");
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null));
        // Back to the name and phone: the phone is validated, so the footer goes on
        pressBack((Activity) find(root, ArrivalStep.class).getContext());
        type(root, R.id.npf_name, "");
        tap(find(root, SlideInPlaceButton.class));

        assertTrue(current(find(root, NamePhoneStep.class)));
        assertEquals(root.getResources().getString(R.string.error_requiredField), ((EditText) root.findViewById(R.id.npf_name)).getError());
    }

    @Test
    public void aTooShortPhoneNumberIsNamedAsNotValid() throws Exception {
        final View root = lemonadeCheckout();
        type(root, R.id.npf_phone, "0151 4");
        click(root, R.id.npf_done);
        assertTrue(waitFor(() -> root.findViewById(R.id.scf_send) != null && root.findViewById(R.id.scf_send).isShown()));
        click(root, R.id.scf_send);
        assertEquals(root.getResources().getString(R.string.phone_mobile_validate_error2, "0151 4"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneIsValidatedWithTheCodeSentAgain() throws Exception {
        final View root = phoneSent();
        // no code came: "Didn't get the code?", then "Send again" in its list
        Accounts.forgetSentCode(backend, "030123456");
        noCodeChoice(root, R.string.phone_mobile_validation_notReceivedKey_sendAgain);
        assertTrue(waitFor(() -> backend.sentCode("030123456") != null));
        typeCode(root, backend.sentCode("030123456"));
        pickFirstTime(root);
    }

    @Test
    public void phoneIsValidatedAfterTheNumberIsChanged() throws Exception {
        final View root = phoneSent();
        // "Didn't get the code?", then "Change number": the name and phone again, a new number, its own code
        noCodeChoice(root, R.string.phone_mobile_validation_notReceivedKey_changeNumber);
        sendPhone(root, "030654321");
        assertTrue(waitFor(() -> backend.sentCode("030654321") != null));
        typeCode(root, backend.sentCode("030654321"));

        assertTrue(waitFor(() -> session().getTotals().getCurrentUser().isMarketingOptIn()));
        assertEquals("030654321", session().getTotals().getCurrentUser().getPhone());
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null));
    }

    @Test
    public void orderIsPlacedThroughTheWizard() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 2);
        // a Margherita made large, with olives and extra cheese, on its options screen
        View menu = restaurant.get().getWindow().getDecorView();
        for (String words : new String[] {"Pizzas", "Margherita", "Large", "Olives", "Extra cheese"}) {
            tapText(menu, words);
        }
        // the extras' button, then the summary's adds it
        tap(restaurant.get().findViewById(R.id.nofv_select_btn));
        tap(restaurant.get().findViewById(R.id.nofv_select_btn));
        // Back to the menu's sections for a sparkling Water; in the cart its line is edited to still
        restaurant.get().onBackPressed();
        settle();
        for (String words : new String[] {"Drinks", "Water", "Sparkling"}) {
            tapText(menu, words);
        }
        tap(restaurant.get().findViewById(R.id.nofv_select_btn));
        CheckoutActivity cart = openCart();
        final View root = cart.getWindow().getDecorView();
        editLine(cart, "Water", "Still");
        // the open cart reads the line's new kind at once, the list drawn up from under the footer
        assertTrue(waitFor(() -> text(root, "Still") != null));
        find(root, DinerSelectionsView.class).fullScroll(View.FOCUS_DOWN);
        settle();
        assertTrue(seen(text(root, "Still")) && text(root, "Sparkling") == null);
        tapText(root, R.string.cart_checkout);
        // 2 lemonades at 3.50, each with 1.00 of packaging, the Margherita at its size's 11.50 with 2.50 of extras, the Water at 2.00
        CartTotalsView totals = find(root, CartTotalsView.class);
        DescriptionRow total = (DescriptionRow) totals.getChildAt(totals.getChildCount() - 1);
        assertEquals(PriceFormatter.getInstance().formatPriceWithSuffix(25.0, null, "",
                totals.getResources().getColor(R.color.text_black)).toString(), total.getTxSecond().getText().toString());
        validatePhone(root, "030123456");
        settle();
        // the day's last time, at the end of the times
        ViewGroup times = (ViewGroup) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent().getParent();
        TextView last = times.getChildAt(times.getChildCount() - 2).findViewById(R.id.tii_text);
        tap((View) last.getParent());
        tap(find(root, SlideInPlaceButton.class));
        assertTrue(find(root, SummaryStep.class) != null);
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> find(root, AfterSendOrderStep.class) != null));
        assertTrue(shows(root, R.string.joinFlow_orderPlacedTitle));
        JsonObject order = Orders.placed(backend).get(0);
        // billed as the cart priced the lines: the large size and both extras, the still water
        assertEquals(23.0, order.get("price").getAsDouble(), 0.001);
        assertTrue(order.get("sel").toString().contains("\"osSel\":{\"size\":[2],\"extras\":[1,2]}"));
        assertTrue(order.get("sel").toString().contains("\"osSel\":{\"water\":[1]}"));
        // to be picked up at the day's last time
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals("23:45 - 00:00", last.getText().toString());
        assertEquals("23:45", clock.format(new Date(order.get("estDelDate").getAsLong())));
        assertTrue(session().getPaymentMethod().getPrimarySeat().getActiveItems().isEmpty());
    }

    @Test
    public void soldOutAtSendingGoesBackToTheCart() throws Exception {
        openRestaurant(OrderType.PICKUP);
        // five truffle specials, of the three left
        add("i3", 5);
        final View root = checkout();
        validatePhone(root, "030123456");
        chooseTime(root);
        // no line has packaging: the summary, as the cart, has no packaging row
        assertTrue(text(find(root, SummaryStep.class), root.getResources().getString(R.string.cart_packagingFee)) == null);
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> find(root, StocksErrorView.class) != null));
        assertTrue(Orders.placed(backend).isEmpty());
        tapText(root, R.string.groupFlow_share_backCart);
        assertTrue(waitFor(() -> find(root, StocksErrorView.class) == null && current(find(root, CartStep.class))));
    }

    @Test
    public void signedUpInTheCheckoutTheCartKeepsItsDiscount() throws Exception {
        openAsGuest(OrderType.PICKUP, "UNO-MITTE");
        // five truffle specials, of the three left, and a lemonade: 10% off from 30.00
        add("i3", 5);
        add("i4", 1);
        final View root = checkout();
        click(root, R.id.cl_signup);
        type(root, R.id.cs_name, "Ann Lee");
        type(root, R.id.cs_email, "ann@example.org");
        type(root, R.id.cs_password, "secret12");
        click(root, R.id.cs_done);
        assertTrue(waitFor(() -> find(root, NamePhoneStep.class) != null));
        type(root, R.id.npf_name, "Ann Lee");
        validatePhone(root, "030123456");
        // a time, the terms a new account accepts, then on to the summary: it reads the discounted TOTAL
        pickFirstTime(root);
        tap(find(root, SlideInPlaceButton.class));
        tap(find(root, TermsValidationStep.class).getChildAt(0));
        tap(find(root, SlideInPlaceButton.class));
        String discounted = PriceFormatter.getInstance().formatPriceWithSuffix(76.15, null, "", 0).toString();
        assertTrue(seen(text(find(root, SummaryStep.class), discounted)));
        slide(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> find(root, StocksErrorView.class) != null));
        tapText(root, R.string.groupFlow_share_backCart);

        // the cart asked again for the diner's new id
        assertTrue(waitFor(() -> current(find(root, CartStep.class)) && text(root, "10% from 30.00") != null));
        assertTrue(seen(text(root, "10% from 30.00")));
        CartTotalsView totals = find(root, CartTotalsView.class);
        DescriptionRow total = (DescriptionRow) totals.getChildAt(totals.getChildCount() - 1);
        assertEquals(discounted, total.getTxSecond().getText().toString());
        assertTrue(seen(total.getTxSecond()));
    }

    /** The cart's line tapped, "edit" chosen in its menu, and another choice saved on its options screen. */
    private void editLine(CheckoutActivity cart, String line, String choice) throws Exception {
        tapText(cart.getWindow().getDecorView(), line);
        tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.la_container)).getChildAt(1));
        View options = launch(MenuOptionsActivity.class, shadowOf(cart).getNextStartedActivity()).get().getWindow().getDecorView();
        tapText(options, choice);
        tap(options.findViewById(R.id.nofv_select_btn));
    }

    /** Green Bowl Alex opened for pickup from the places near by, as the place list opens it, its menu holding the item. */
    private void openGreenAlex(final String item) throws Exception {
        Location here = new Location("test");
        here.setLatitude(52.521);
        here.setLongitude(13.413);
        final Task<List<Branch>> search = session().getDelivery().searchNearbyRestaurants(here, false, OrderType.PICKUP,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> search.isCompleted()));
        Branch branch = null;
        for (Branch b : search.getResult()) {
            if ("GREEN-ALEX".equals(b.getCode())) {
                branch = b;
            }
        }
        restaurant = launch(RestaurantActivity.class, IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(),
                branch, null, OrderType.PICKUP, "list"));
        assertTrue(waitFor(() -> session().getMenu() != null && session().getMenu().findItem(item) != null));
    }

    @Test
    public void dressingIsSwitchedByEditingTheLine() throws Exception {
        // Green Bowl Alex as the place list opens it, a Quinoa bowl with Lemon in its cart
        openGreenAlex("i6");
        add("i6", 1, 1);
        CheckoutActivity cart = openCart();
        final View root = cart.getWindow().getDecorView();
        editLine(cart, "Quinoa bowl", "Tahini");

        assertTrue(waitFor(() -> text(root, "Tahini") != null));
        assertTrue(seen(text(root, "Tahini")) && text(root, "Lemon") == null);
    }

    @Test
    public void cartPerDinerShowsLinesRemovesOneAndConfirms() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        add("i4", 2);
        final View root = openCart().getWindow().getDecorView();
        assertEquals(2, count(root, CartItemView.class));

        // a line tapped, "remove" chosen in its menu
        tap(find(root, CartItemView.class));
        tap(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.la_container)).getChildAt(2));
        assertTrue(waitFor(() -> count(root, CartItemView.class) == 1));
        assertEquals(1, session().getPaymentMethod().getPrimarySeat().getActiveItems().size());
        // the other line's menu: a finger on "Change quantity" opens the quantity, the line stays
        tap(find(root, CartItemView.class));
        touch(text(ShadowDialog.getLatestDialog().findViewById(R.id.la_container), root.getResources().getString(R.string.cart_adjustQuantity)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof QuantityDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, count(root, CartItemView.class));

        final boolean[] confirmed = new boolean[1];
        session().getOrderSummary().confirmSelections(true, new OrderSelectionContract.ConfirmCallback() {
            @Override
            public void onConfirmSuccess() {
                confirmed[0] = true;
            }

            @Override
            public void onConfirmError() {
            }
        });
        settle();
        assertTrue(confirmed[0] && session().getPaymentMethod().getPrimarySeat().isCacheValid());
        assertEquals("[Table.join, Table.updateSelection, Table.updateSelection, Table.removeSelection, Table.confirmDiner]",
                Orders.records(backend, session().getPaymentMethod().getMainItem().getTransactionId()).toString());
    }

    @Test
    public void couponIsAddedAndRemoved() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 2);
        final View root = openCart().getWindow().getDecorView();
        final UserAccount diner = session().getPaymentMethod().getPrimarySeat();

        click(root, R.id.cads_add_card_link);
        assertTrue(shows(root, R.string.checkout_orderSummary_coupon_title));
        // the field says what to type; the button reads as the step names it after a check
        TextView field = root.findViewById(R.id.ccs_coupon);
        assertTrue(field.isShown() && field.getHint() != null && field.getHint().length() > 0);
        assertEquals(root.getResources().getString(R.string.checkout_orderSummary_coupon_verifyCoupon),
                ((TextView) root.findViewById(R.id.ccs_apply_coupon)).getText().toString());
        // the coupon's card: a finger on its words opens nothing beneath it; it offers no "Remove"
        CouponBoxView card = checkCoupon(root, "WELCOME10");
        touch(card.findViewById(R.id.ccv_name));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(card.findViewById(R.id.ccv_remove).isShown());
        takeCoupon(root);
        assertEquals("WELCOME10", diner.getOrders().get(0).getId());

        click(root, R.id.ccv_remove);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.alt_ok_cnt));
        assertTrue(waitFor(() -> !diner.hasOrders()));
        List<String> records = Orders.records(backend, session().getPaymentMethod().getMainItem().getTransactionId());
        assertEquals("[Table.addCoupon, Table.removeCoupon]", records.subList(records.size() - 2, records.size()).toString());
    }

    /** On the coupon step: the code typed, checked and applied; the cart shows the coupon. */
    private void applyCoupon(final View root, String code) throws Exception {
        checkCoupon(root, code);
        takeCoupon(root);
    }

    /** On the coupon step: the code typed and checked; the coupon's card shows. */
    private CouponBoxView checkCoupon(View root, String code) throws Exception {
        type(root, R.id.ccs_coupon, code);
        click(root, R.id.ccs_apply_coupon);
        return find(root, CouponBoxView.class);
    }

    /** The coupon's card applied: the cart shows the coupon. */
    private void takeCoupon(final View root) throws Exception {
        click(root, R.id.cv_apply_coupon);
        assertTrue(waitFor(() -> session().getPaymentMethod().getPrimarySeat().hasOrders() && find(root, CouponView.class) != null));
    }

    @Test
    public void theSummaryTakesTheCouponOffAndChargesItsTotal() throws Exception {
        // a Truffle special and 2 lemonades with their packaging, 25.00 for pickup; 5.00 off by FIVEOFF
        openRestaurant(OrderType.PICKUP);
        add("i3", 1);
        add("i4", 2);
        final View root = openCart().getWindow().getDecorView();
        click(root, R.id.cads_add_card_link);
        applyCoupon(root, "FIVEOFF");
        tapText(root, R.string.cart_checkout);
        validatePhone(root, "030123456");
        chooseTime(root);
        // the summary's row of the coupon, its name and minus its amount, and the TOTAL less it
        TextView coupon = text(find(root, SummaryStep.class), "Five off");
        assertTrue(coupon != null && seen(coupon));
        assertEquals(PriceFormatter.getInstance().formatPriceWithSuffix(-5.0, null, "", 0).toString(),
                ((TextView) ((ViewGroup) coupon.getParent()).getChildAt(1)).getText().toString());
        JsonObject order = placeChargedAsShown(root);
        assertEquals(20.0, order.getAsJsonObject("trs").get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void cardIsAddedThroughTheBraintreeStandIn() throws Exception {
        openRestaurant(OrderType.PICKUP);
        addCard();

        final Task<List<CardDetails>> cards = session().getPaymentManager().fetchRegisteredCards(null);
        assertTrue(waitFor(() -> cards.isCompleted()));
        assertEquals(1, cards.getResult().size());
        // the digits of the card typed
        assertEquals("**** 1111", cards.getResult().get(0).getHolder());
    }

    void addCard() throws Exception {
        addCard("4111111111111111");
    }

    /** Adds a card in the settings, through the Braintree stand-in's form. */
    void addCard(String number) throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        click(settings.getWindow().getDecorView(), R.id.settings_add_card);
        final View form = launch(AddCardActivity.class, shadowOf(settings).getNextStartedActivity()).get().getWindow().getDecorView();

        type((EditText) ((HipCardEditText) form.findViewById(R.id.cfv_card_number)).getTextView(), number);
        type(form, R.id.cfv_expiration_month, "12");
        type(form, R.id.cfv_expiration_year, "39");
        type(form, R.id.cfv_cvv, "123");
        tapText(form, R.string.paymentForm_addCard);
    }

    @Test
    public void orderIsPaidWithTheSecondCardMadeTheDefault() throws Exception {
        openRestaurant(OrderType.PICKUP, "UNO-XBERG");
        addCard();
        addCard("5555555555554444");
        add("i4", 2);
        final View root = checkout();
        final ViewGroup cards = paymentCards(root);
        assertTrue(shows(root, R.string.checkout_payment_title));

        // the other card shown by "more", picked and made the default, then first in the list
        tapText(root, R.string.checkout_payment_moreLink);
        tapText(root, root.getResources().getString(R.string.checkout_payment_existingCreditCard_new, "4444"));
        tapText(root, R.string.checkout_payment_makeDefault);
        assertTrue(waitFor(() -> cards.getChildAt(0).isSelected()));
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> find(root, AfterSendOrderStep.class) != null));
        // 2 lemonades with their packaging, charged to the second card, now the default
        JsonObject payment = Orders.placed(backend).get(0).getAsJsonObject("trs");
        assertEquals(9.0, payment.get("amount").getAsDouble(), 0.001);
        assertEquals("**** 4444", payment.get("maskedCard").getAsString());
        final Task<List<CardDetails>> stored = session().getPaymentManager().fetchRegisteredCards(null);
        assertTrue(waitFor(() -> stored.isCompleted()));
        for (CardDetails card : stored.getResult()) {
            assertEquals(card.getHolder().endsWith("4444"), card.isSaved());
        }
    }

    @Test
    public void cancelOnThe3DSecurePageLeavesTheFooterToSlideAgain() throws Exception {
        openRestaurant(OrderType.PICKUP, "UNO-XBERG");
        // the default card asks for 3-D Secure, the second does not
        addCard("4000000000063000");
        addCard();
        add("i4", 2);
        final View root = checkout();
        final ViewGroup cards = paymentCards(root);
        tap(cards.getChildAt(0));
        slide(find(root, SlideInPlaceButton.class));

        // the bank's page: its Cancel button calls the page interface's close()
        assertTrue(waitFor(() -> find(root, ThreeDSView.class) != null));
        WebView page = find(root, ThreeDSView.class).findViewById(R.id.pd_webview);
        Object bank = shadowOf(page).getJavascriptInterface("hipAndroid");
        Method cancel = bank.getClass().getMethod("close");
        cancel.setAccessible(true);
        cancel.invoke(bank);
        assertTrue(waitFor(() -> find(root, ThreeDSView.class) == null));
        settle();
        SlideInPlaceButton footer = find(root, SlideInPlaceButton.class);
        assertTrue(seen(text(footer, root.getResources().getString(R.string.checkout_orderSummary_footerNew))));
        assertEquals(0f, footer.findViewById(R.id.sip_image_handler).getX(), 0.5f);

        // the other card, then a new slide places the order
        tapText(root, R.string.checkout_payment_moreLink);
        tapText(root, root.getResources().getString(R.string.checkout_payment_existingCreditCard_new, "1111"));
        slide(footer);
        assertTrue(waitFor(() -> find(root, AfterSendOrderStep.class) != null));
        assertEquals("**** 1111", Orders.placed(backend).get(0).getAsJsonObject("trs").get("maskedCard").getAsString());
    }

    /** The device's geocoder finds every address at the given place (the maps key is blank). */
    private static void geocodedAt(double latitude, double longitude) {
        android.location.Address found = new android.location.Address(Locale.GERMANY);
        found.setLatitude(latitude);
        found.setLongitude(longitude);
        HomeActivityTest.PlatformGeocoder.answer = Collections.singletonList(found);
    }

    @Test
    @Config(shadows = HomeActivityTest.PlatformGeocoder.class)
    public void hotelRoomGetsADeliveryAfterTheHotelCodeIsScanned() throws Exception {
        geocodedAt(52.515, 13.389);
        openRestaurant(OrderType.DELIVERY);
        add("i4", 5);
        final View root = checkout();
        validatePhone(root, "030123456");
        assertTrue(waitFor(() -> find(root, ChooseAddressStep.class) != null));

        // a new install: the scanner asks for the camera; refused, it closes and the address step stays
        AddressListView2 addresses = find(root, AddressListView2.class);
        Activity checkout = (Activity) addresses.getContext();
        tap(addresses.getChildAt(addresses.getChildCount() - 1));
        CaptureActivityTest.answerCamera(checkout, false);
        assertTrue(find(root, QrCodeScanner.class) == null && current(find(root, ChooseAddressStep.class)));
        // allowed, the camera opens; one Back closes the scanner and gives the camera back
        tap(addresses.getChildAt(addresses.getChildCount() - 1));
        CaptureActivityTest.answerCamera(checkout, true);
        Camera camera = CaptureActivityTest.camera(find(root, QrCodeScanner.class));
        pressBack(checkout);
        assertTrue(shadowOf(camera).isReleased() && find(root, QrCodeScanner.class) == null);
        // scanned again: the hotel's code shown to the camera, then the hotel's address picked
        tap(addresses.getChildAt(addresses.getChildCount() - 1));
        CaptureActivityTest.scan(find(root, QrCodeScanner.class), "HOTEL1-ROOMS");
        assertTrue(waitFor(() -> find(root, AddressItemView.class) != null));
        tap(find(root, AddressItemView.class));
        // one Back on the time steps back to the addresses; the hotel's address picked again
        assertTrue(waitFor(() -> current(find(root, ArrivalStep.class))));
        pressBack(checkout);
        assertTrue(current(find(root, ChooseAddressStep.class)));
        tap(find(root, AddressItemView.class));
        pickFirstTime(root);
        assertTrue(find(root, RoomNoStep.class) != null && shows(root, R.string.checkout_hint_room));
        type(root, R.id.rwv_room_no, "412");
        // the room's footer, then the notifications' footer
        tap(find(root, SlideInPlaceButton.class));
        tap(find(root, SlideInPlaceButton.class));
        assertTrue(find(root, SummaryStep.class) != null);
        // the hotel's surcharge shown as a row and in the total
        String surcharge = ((TextView) ((ViewGroup) text(root, "Hotel surcharge").getParent()).getChildAt(1)).getText().toString();
        JsonObject order = placeChargedAsShown(root);
        assertEquals("412", order.getAsJsonObject("delivery").get("room").getAsString());
        // the hotel's surcharge (its ids sent) and the fee of the zone at its position, shown as charged
        assertEquals(3.0, order.get("surcharge").getAsDouble(), 0.001);
        assertEquals(PriceFormatter.getInstance().formatPriceWithSuffix(3.0, null, "", 0).toString(), surcharge);
        assertEquals(2.5, order.getAsJsonObject("deliveryFee").get("fee").getAsDouble(), 0.001);
    }

    /** The phone validated and a time chosen: the payment step's cards, once listed. */
    private ViewGroup paymentCards(View root) throws Exception {
        validatePhone(root, "030123456");
        chooseTime(root);
        tap(find(root, SlideInPlaceButton.class));
        final ViewGroup cards = find(root, PaymentsStep.class).findViewById(R.id.cp_cards);
        assertTrue(waitFor(() -> cards.getChildCount() > 0));
        return cards;
    }

    /** The summary's footer slid: the order placed, checked to be charged the TOTAL the summary showed. */
    private JsonObject placeChargedAsShown(View root) throws Exception {
        ViewGroup summary = find(root, CartSummaryView.class);
        String total = ((DescriptionRow) summary.getChildAt(summary.getChildCount() - 1)).getTxSecond().getText().toString();
        slide(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> !Orders.placed(backend).isEmpty()));
        JsonObject order = Orders.placed(backend).get(0);
        assertEquals(PriceFormatter.getInstance().formatPriceWithSuffix(order.getAsJsonObject("trs").get("amount").getAsDouble(), null, "", 0).toString(), total);
        return order;
    }

    /** The wizard shows the step now: it lies in the window, where the pager's other steps lie outside it. */
    private static boolean current(View step) {
        int[] at = new int[2];
        step.getLocationInWindow(at);
        return at[1] >= 0 && at[1] < step.getRootView().getHeight();
    }

    /** The first time offered, once the times have come. */
    void pickFirstTime(final View root) throws Exception {
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null && find(root, ArrivalStep.class).findViewById(R.id.tii_text) != null));
        // the times one under another (a row and its divider each)
        ViewGroup times = (ViewGroup) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent().getParent();
        assertTrue(times.getChildAt(3).getTop() > times.getChildAt(1).getTop());
        tap((View) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent());
    }

    /** The first time offered, then on through the footer to the summary. */
    void chooseTime(final View root) throws Exception {
        pickFirstTime(root);
        tap(find(root, SlideInPlaceButton.class));
        assertTrue(find(root, SummaryStep.class) != null);
    }

    @Test
    @Config(shadows = HomeActivityTest.PlatformGeocoder.class)
    public void guestSignsUpAndGetsADeliveryToTheAddressTyped() throws Exception {
        geocodedAt(52.528, 13.404);
        openAsGuest(OrderType.DELIVERY, "UNO-MITTE");
        add("i2", 1, 2);
        add("i4", 1);
        final View root = checkout();
        assertTrue(find(root, LoginStep.class) != null);

        click(root, R.id.cl_signup);
        type(root, R.id.cs_name, "Ann Lee");
        type(root, R.id.cs_email, "ann@example.org");
        type(root, R.id.cs_password, "secret12");
        click(root, R.id.cs_done);
        assertTrue(waitFor(() -> session().getCart().isLoggedIn()));
        assertTrue(find(root, NamePhoneStep.class) != null);
        type(root, R.id.npf_name, "Ann Lee");
        validatePhone(root, "030123456");
        // the address typed, located, and saved from the map
        assertTrue(waitFor(() -> find(root, ChooseAddressStep.class) != null));
        tapText(root, R.string.checkout_address_add);
        type(root, R.id.afv_street, "Linienstrasse");
        type(root, R.id.afv_street_no, "40");
        type(root, R.id.afv_city, "Berlin");
        click(root, R.id.afv_next);
        click(root, R.id.amv_save);
        pickFirstTime(root);
        // the terms a new account accepts, then on to the summary
        tap(find(root, TermsValidationStep.class).getChildAt(0));
        // the terms' footer, then the tracking's footer
        tap(find(root, SlideInPlaceButton.class));
        tap(find(root, SlideInPlaceButton.class));
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> !Orders.placed(backend).isEmpty()));
        JsonObject delivery = Orders.placed(backend).get(0).getAsJsonObject("delivery");
        assertEquals("Linienstrasse", delivery.get("s").getAsString());
        assertEquals(52.528, delivery.get("lt").getAsDouble(), 1e-6);
    }

    @Test
    public void signedInDinerGetsADeliveryToASavedAddress() throws Exception {
        final View root = deliverTo("Linienstrasse", "40", 52.528, 13.404);
        chooseTime(root);
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> !Orders.placed(backend).isEmpty()));
        JsonObject order = Orders.placed(backend).get(0);
        // a large Diavola at 13.00 and a lemonade, with the fee of the zone the address lies in
        assertEquals(16.5, order.get("price").getAsDouble(), 0.001);
        assertEquals(2.5, order.getAsJsonObject("deliveryFee").get("fee").getAsDouble(), 0.001);
        assertEquals(13.404, Double.parseDouble(Orders.received(backend, "Order/checkout").get("addressOriginalLongitude")), 1e-6);
    }

    @Test
    public void theDeliveryTableIsMadeForTheSavedAddressNumber() throws Exception {
        signUpDiner();
        Address3 home = new Address3();
        home.setStreet("Linienstrasse");
        home.setCity("40");
        home.setState("Berlin");
        session().getSessionService().saveOrder(home, (SessionService.OrderLookupCallback) null);
        assertTrue(waitFor(() -> session().getTotals().getSelectedAddress() != null));
        openAsGuest(OrderType.DELIVERY, "UNO-MITTE");

        Map<String, String> sent = Orders.received(backend, "Rest/createVirtualTable");
        assertEquals("40", sent.get("streetNo"));
        assertEquals("Berlin", sent.get("city"));
    }

    /** A large Diavola and a lemonade for delivery, checked out to the saved address that is tapped. */
    private View deliverTo(String street, String number, double latitude, double longitude) throws Exception {
        openRestaurant(OrderType.DELIVERY);
        Address3 home = new Address3();
        home.setStreet(street);
        home.setCity(number);
        home.setState("Berlin");
        home.setLatitude(latitude);
        home.setLongitude(longitude);
        session().getSessionService().saveOrder(home, (SessionService.OrderLookupCallback) null);
        add("i2", 1, 2);
        add("i4", 1);
        final View root = checkout();
        validatePhone(root, "030123456");
        assertTrue(waitFor(() -> find(root, AddressItemView.class) != null));
        tap(find(root, AddressItemView.class));
        return root;
    }

    @Test
    public void anAddressOutsideTheAreaIsKeptByContinueAnyway() throws Exception {
        final View root = deliverTo("Seestrasse", "8", 52.45, 13.20);

        assertTrue(waitFor(() -> shows(root, R.string.checkout_checkout_hint_deliveryArea_label)));
        tapText(root, R.string.joinFlow_btnContinueAnyway);
        // the times of a delivery, not of a pickup
        assertTrue(waitFor(() -> shows(root, R.string.checkout_deliveryTimeTitle)));
        chooseTime(root);
        // taken as a delivery to the address, charged the TOTAL shown
        JsonObject order = placeChargedAsShown(root);
        assertEquals("Seestrasse", order.getAsJsonObject("delivery").get("s").getAsString());
    }

    @Test
    public void theThankYouScreenSendsTheEmailCodeToADinerNotConfirmed() throws Exception {
        // signed up on the sign-up screen: the e-mail waits for its code
        Activity signup = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
        View form = signup.getWindow().getDecorView();
        type(form, R.id.cs_name, "Ann Lee");
        type(form, R.id.cs_email, "ann@example.org");
        type(form, R.id.cs_password, "secret12");
        click(form, R.id.cs_done);
        assertTrue(waitFor(() -> session().getCart().isLoggedIn()));
        openAsGuest(OrderType.PICKUP, "UNO-MITTE");
        add("i4", 1);
        final View root = checkout();
        validatePhone(root, "030123456");
        chooseTime(root);
        slide(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> shows(root, R.string.joinFlow_orderPlacedTitle)));

        Accounts.forgetSentCode(backend, "ann@example.org");
        tapText(root, R.string.auth_emailValidation_notice_title);
        assertTrue(waitFor(() -> backend.sentCode("ann@example.org") != null));
    }

    @Test
    public void donationIsAddedChangedAndSentWithTheOrder() throws Exception {
        CoreManager.putBooleanPref("enable_share_the_meal", true);
        openRestaurant(OrderType.PICKUP, "UNO-XBERG");
        addCard();
        add("i4", 2);
        final View root = checkout();
        validatePhone(root, "030123456");
        chooseTime(root);

        // the campaign, then its first tier
        tapText(root, R.string.checkout_donation_add);
        donate(root, 0);
        // changed to the second tier
        tapText(root, root.getResources().getString(R.string.checkout_donation_edit,
                PriceFormatter.getInstance().formatPlainPrice(0.8, session().getCurrentRestaurant().getCurrency())));
        donate(root, 1);

        tap(find(root, SlideInPlaceButton.class));
        assertTrue(waitFor(() -> ((ViewGroup) find(root, PaymentsStep.class).findViewById(R.id.cp_cards)).getChildCount() > 0));
        tap(((ViewGroup) find(root, PaymentsStep.class).findViewById(R.id.cp_cards)).getChildAt(0));
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> !Orders.placed(backend).isEmpty()));
        JsonObject payment = Orders.placed(backend).get(0).getAsJsonObject("trs");
        // 2 lemonades with packaging and the 4.00 tier
        assertEquals(13.0, payment.get("amount").getAsDouble(), 0.001);
        assertEquals("[{\"amount\":4.0,\"beneficiaryType\":\"stm\"}]", payment.get("otherPayments").toString());
        // and the history gives it back with the order
        final Order[] back = new Order[1];
        session().getCheckoutService().fetchConfig(Orders.placed(backend).get(0).get("oId").getAsString(), null,
                new CancellationTokenSource().getToken()).continueWith(task -> back[0] = task.getResult());
        assertTrue(waitFor(() -> back[0] != null));
        assertEquals(Adjustment.AdjustmentType.DONATION_STM, back[0].getItemModifiers().get(0).getType());
        assertEquals(4.0, back[0].getItemModifiers().get(0).getAmount(), 0.001);
    }

    /** On the donation screen: on from the campaign where it shows, the tier, then "Donate". */
    void donate(final View root, int tier) throws Exception {
        assertTrue(waitFor(() -> find(root, DonationView.class) != null));
        final DonationView screen = find(root, DonationView.class);
        assertTrue(waitFor(() -> tiers(screen) != null
                || screen.findViewById(R.id.cv_pager) != null && ((ViewGroup) screen.findViewById(R.id.cv_pager)).getChildCount() > 0));
        if (tiers(screen) == null) {
            tap(screen.findViewById(R.id.wv_footer));
        }
        tap(tiers(screen).getChildAt(tier));
        tap(screen.findViewById(R.id.wv_footer));
        assertTrue(waitFor(() -> find(root, DonationView.class) == null));
    }

    private static ViewGroup tiers(View screen) {
        ViewGroup tiers = (ViewGroup) screen.findViewById(R.id.dv_donation_types);
        return tiers != null && tiers.isShown() && tiers.getChildCount() > 0 ? tiers : null;
    }

    @Test
    public void sizedLineCostsItsSizesPriceNotTheBasePriceAndTheSize() throws Exception {
        openRestaurant(OrderType.PICKUP);
        assertEquals(8.5, add("i1", 1, 1).getTotalPrice(), 0.001);
        assertEquals(13.0, add("i2", 1, 2).getTotalPrice(), 0.001);
    }

    private CheckoutConfigurationProvider provider() {
        final CheckoutConfigurationProvider[] wizard = new CheckoutConfigurationProvider[1];
        session().getConfig().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType type, Object... values) {
                wizard[0] = (CheckoutConfigurationProvider) values[0];
            }
        });
        return wizard[0];
    }

    @Test
    public void donationIsOneStmChargeOfTheOrderThatAChangeReplaces() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        openCart();
        CheckoutConfigurationProvider wizard = provider();
        Campaign campaign = new Campaign();
        campaign.setId("meal1");
        DonationTier meal = new DonationTier();
        meal.setAmount(0.8);
        DonationTier week = new DonationTier();
        week.setAmount(4);

        wizard.onSelectDonation(campaign, meal);
        wizard.onSelectDonation(campaign, week);
        assertEquals(4.0, wizard.getShareTheMealDonation(), 0.001);
        assertTrue(wizard.isCampaignSelected());
        // a lemonade with its packaging, and the donation
        assertEquals(8.5, wizard.getDonationAmount(false, null).getResult(), 0.001);
        // the removal confirmed on the payments step
        wizard.refreshTotals();
        assertEquals(0.0, wizard.getShareTheMealDonation(), 0.001);
        assertFalse(wizard.isCampaignSelected());
    }

    private static String steps(CheckoutConfigurationProvider wizard) {
        List<String> names = new ArrayList<>();
        for (WizardPage.Step step : wizard.restoreState(null)) {
            names.add(step.getStepClass().getSimpleName());
        }
        return names.toString();
    }

    @Test
    public void wizardStepsFollowTheOrderTypeAndThePhone() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        openCart();
        CheckoutConfigurationProvider wizard = provider();

        assertEquals("[NamePhoneStep, ArrivalStep, OrderTrackingStep]", steps(wizard));
        session().getTotals().updatePhone("030123456", "+4930123456", true, false);
        assertEquals("[ArrivalStep, OrderTrackingStep]", steps(wizard));
        session().getPaymentMethod().setDiscount(OrderType.DELIVERY);
        assertEquals("[ChooseAddressStep, ArrivalStep]", steps(wizard));
        // a diner who does not organise the table only waits for the organiser
        session().getPaymentMethod().getPrimarySeat().setCurrentUser(false);
        assertEquals("[NotOrganizerStep]", steps(wizard));
    }

    @Test
    public void theWillOpenStepCountsTheHourUntilTheOpening() throws Exception {
        // 07:00 in Berlin on a weekday (Monday to Thursday): Green Bowl Alex opens at 08:00
        Calendar seven = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        seven.add(Calendar.DATE, 1);
        while (seven.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY || seven.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
            seven.add(Calendar.DATE, 1);
        }
        seven.set(Calendar.HOUR_OF_DAY, 7);
        seven.set(Calendar.MINUTE, 0);
        seven.set(Calendar.SECOND, 0);
        Field override = ServiceHours.class.getDeclaredField("overrideDate");
        override.setAccessible(true);
        override.set(ServiceHours.getInstance(), seven.getTime());
        signUpDiner();
        openGreenAlex("i8");
        add("i8", 1);
        final View root = checkout();
        validatePhone(root, "030123456");
        assertTrue(waitFor(() -> shows(root, R.string.checkout_willOpen_titlePickup)));

        // value, unit, colon, value, unit: each drawn, one after another on the line
        String hours = ((TextView) root.findViewById(R.id.wo_hours_values)).getText().toString();
        String minutes = ((TextView) root.findViewById(R.id.wo_minutes_values)).getText().toString();
        assertTrue(hours + " h " + minutes + " min", "01".equals(hours) && "00".equals(minutes) || "00".equals(hours) && "59".equals(minutes));
        int right = 0;
        for (int id : new int[] {R.id.wo_hours_values, R.id.wo_hours_name, R.id.wo_hours_colon, R.id.wo_minutes_values, R.id.wo_minutes_name}) {
            TextView words = (TextView) root.findViewById(id);
            int[] at = new int[2];
            words.getLocationInWindow(at);
            assertTrue(words.getText() + " at " + at[0], at[0] >= right && at[0] + words.getWidth() <= root.getWidth() && seen(words));
            right = at[0] + words.getWidth();
        }
    }
}
