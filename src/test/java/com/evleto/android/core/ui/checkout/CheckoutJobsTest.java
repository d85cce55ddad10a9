package com.evleto.android.core.ui.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.OrderSelectionContract;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.qrcode.QrCodeScanner;
import com.evleto.android.core.ui.AddCardActivity;
import com.evleto.android.core.ui.cart.CartItemView;
import com.evleto.android.core.ui.cart.CartTotalsView;
import com.evleto.android.core.ui.cart.CouponView;
import com.evleto.android.core.ui.checkout.hipwizard.AfterSendOrderStep;
import com.evleto.android.core.ui.checkout.hipwizard.ArrivalStep;
import com.evleto.android.core.ui.checkout.hipwizard.CartStep;
import com.evleto.android.core.ui.checkout.hipwizard.CheckoutConfigurationProvider;
import com.evleto.android.core.ui.checkout.hipwizard.ChooseAddressStep;
import com.evleto.android.core.ui.checkout.hipwizard.NamePhoneStep;
import com.evleto.android.core.ui.checkout.hipwizard.PaymentsStep;
import com.evleto.android.core.ui.checkout.hipwizard.RoomNoStep;
import com.evleto.android.core.ui.checkout.hipwizard.SummaryStep;
import com.evleto.android.core.ui.restaurant.RestaurantActivity;
import com.evleto.android.core.ui.settings.SettingsActivity;
import com.evleto.android.core.ui.widgets.DescriptionRow;
import com.evleto.android.core.ui.widgets.HipCardEditText;
import com.evleto.android.core.ui.widgets.address.AddressItemView;
import com.evleto.android.core.ui.widgets.wizard.WizardPage;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.PriceFormatter;
import com.evleto.android.core.utils.SettingsLoader;
import com.google.gson.JsonObject;
import com.lormevo.android.widgets.buttons.SlideInPlaceButton;
import com.lormevo.android.widgets.util.GeocodeTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import backend.Orders;
import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * J15-J19 from the start: a diner signs up, opens "Pizza Uno Mitte" as the place list opens it,
 * adds items as the options screen adds them, and goes through the cart and the checkout wizard of
 * CheckoutActivity against the backend stand-in; then the wizard's steps per order type and state.
 */
public class CheckoutJobsTest extends AppTest {

    private ActivityController<RestaurantActivity> restaurant;

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    private void openRestaurant(OrderType type) throws Exception {
        openRestaurant(type, "UNO-MITTE");
    }

    private void openRestaurant(OrderType type, String code) throws Exception {
        signUpDiner();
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

    /** Adds an item as the options screen does. */
    private OrderLine add(String itemId, int count) throws Exception {
        OrderLine line = new OrderLine(session().getMenu().findItem(itemId), MenuItemLookup.getInstance());
        line.setCount(count);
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

    /** Opens the cart over the restaurant, which goes to the background. */
    private CheckoutActivity openCart() throws Exception {
        restaurant.pause().stop();
        return launch(CheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)).get();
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
    private static <T> T find(View view, Class<T> type) {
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

    /** Slides the footer to the end, as the diner's finger does. */
    private static void slide(SlideInPlaceButton button) throws Exception {
        java.lang.reflect.Field listener = SlideInPlaceButton.class.getDeclaredField("actionListener");
        listener.setAccessible(true);
        ((SlideInPlaceButton.ActionListener) listener.get(button)).onSlideComplete();
    }

    private void type(View root, int id, String text) throws Exception {
        ((android.widget.TextView) root.findViewById(id)).setText(text);
        settle();
    }

    private void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        settle();
    }

    /** Opens the cart and goes on to the checkout steps, as the cart's footer does. */
    private View checkout() throws Exception {
        final View root = openCart().getWindow().getDecorView();
        find(root, CartStep.class).startCheckout();
        settle();
        return root;
    }

    /** The name and phone step: the number, the SMS sent, the code that the backend sent typed in. */
    private void validatePhone(View root, String phone) throws Exception {
        type(root, R.id.npf_phone, phone);
        click(root, R.id.npf_done);
        click(root, R.id.scf_send);
        String code = backend.sentCode(phone);
        for (int i = 0; i < 4; i++) {
            type(root, new int[]{R.id.ml_box1, R.id.ml_box2, R.id.ml_box3, R.id.ml_box4}[i], code.substring(i, i + 1));
        }
    }

    @Test
    public void phoneIsValidatedWithTheSmsCode() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        View root = checkout();
        assertTrue(find(root, NamePhoneStep.class) != null);

        validatePhone(root, "030123456");

        UserInfo user = session().getTotals().getCurrentUser();
        assertEquals("030123456", user.getPhone());
        assertTrue(user.isMarketingOptIn());
        assertTrue(waitFor(() -> find(root, ArrivalStep.class) != null));
    }

    @Test
    public void orderIsPlacedThroughTheWizard() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 2);
        final View root = checkout();
        // 2 lemonades at 3.50, each with 1.00 of packaging
        CartTotalsView totals = find(root, CartTotalsView.class);
        DescriptionRow total = (DescriptionRow) totals.getChildAt(totals.getChildCount() - 1);
        assertEquals(PriceFormatter.getInstance().formatPriceWithSuffix(9.0, null, "",
                totals.getResources().getColor(R.color.text_black)).toString(), total.getTxSecond().getText().toString());
        validatePhone(root, "030123456");
        settle();
        ((View) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent()).performClick();
        settle();
        find(root, SlideInPlaceButton.class).performClick();
        settle();
        assertTrue(find(root, SummaryStep.class) != null);
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> find(root, AfterSendOrderStep.class) != null));
        JsonObject order = Orders.placed(backend).get(0);
        // 2 lemonades at 3.50 with their packaging
        assertEquals(7.0, order.get("price").getAsDouble(), 0.001);
        assertTrue(session().getPaymentMethod().getPrimarySeat().getActiveItems().isEmpty());
    }

    @Test
    public void cartPerDinerShowsLinesRemovesOneAndConfirms() throws Exception {
        openRestaurant(OrderType.PICKUP);
        add("i4", 1);
        add("i4", 2);
        final View root = openCart().getWindow().getDecorView();
        assertEquals(2, count(root, CartItemView.class));

        // a line tapped, "remove" chosen in its menu
        find(root, CartItemView.class).performClick();
        settle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.la_container)).getChildAt(2).performClick();
        assertTrue(waitFor(() -> count(root, CartItemView.class) == 1));
        assertEquals(1, session().getPaymentMethod().getPrimarySeat().getActiveItems().size());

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
        type(root, R.id.ccs_coupon, "WELCOME10");
        click(root, R.id.ccs_apply_coupon);
        click(root, R.id.cv_apply_coupon);
        assertTrue(waitFor(() -> diner.hasOrders() && find(root, CouponView.class) != null));
        assertEquals("WELCOME10", diner.getOrders().get(0).getId());

        click(root, R.id.ccv_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.alt_ok_cnt).performClick();
        assertTrue(waitFor(() -> !diner.hasOrders()));
        List<String> records = Orders.records(backend, session().getPaymentMethod().getMainItem().getTransactionId());
        assertEquals("[Table.addCoupon, Table.removeCoupon]", records.subList(records.size() - 2, records.size()).toString());
    }

    @Test
    public void cardIsAddedThroughTheBraintreeStandIn() throws Exception {
        openRestaurant(OrderType.PICKUP);
        addCard();

        final Task<List<CardDetails>> cards = session().getPaymentManager().fetchRegisteredCards(null);
        assertTrue(waitFor(() -> cards.isCompleted()));
        assertEquals(1, cards.getResult().size());
        assertTrue(cards.getResult().get(0).getHolder().startsWith("**** "));
    }

    /** Adds a card in the settings, through the Braintree stand-in's form. */
    private void addCard() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        click(settings.getWindow().getDecorView(), R.id.settings_add_card);
        final View form = launch(AddCardActivity.class, shadowOf(settings).getNextStartedActivity()).get().getWindow().getDecorView();

        ((android.widget.TextView) ((HipCardEditText) form.findViewById(R.id.cfv_card_number)).getTextView()).setText("4111111111111111");
        type(form, R.id.cfv_expiration_month, "12");
        type(form, R.id.cfv_expiration_year, "39");
        type(form, R.id.cfv_cvv, "123");
        click(form, R.id.pcv_pay);
    }

    @Test
    public void orderIsPaidWithTheStoredCard() throws Exception {
        openRestaurant(OrderType.PICKUP, "UNO-XBERG");
        addCard();
        add("i4", 2);
        final View root = checkout();
        validatePhone(root, "030123456");
        settle();
        ((View) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent()).performClick();
        settle();
        find(root, SlideInPlaceButton.class).performClick();
        settle();
        assertTrue(find(root, SummaryStep.class) != null);
        find(root, SlideInPlaceButton.class).performClick();
        settle();
        assertTrue(waitFor(() -> ((ViewGroup) find(root, PaymentsStep.class).findViewById(R.id.cp_cards)).getChildCount() > 0));
        ((ViewGroup) find(root, PaymentsStep.class).findViewById(R.id.cp_cards)).getChildAt(0).performClick();
        settle();
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> find(root, AfterSendOrderStep.class) != null));
        // 2 lemonades with their packaging, charged to the stored card
        JsonObject payment = Orders.placed(backend).get(0).getAsJsonObject("trs");
        assertEquals(9.0, payment.get("amount").getAsDouble(), 0.001);
        final Task<List<CardDetails>> cards = session().getPaymentManager().fetchRegisteredCards(null);
        assertTrue(waitFor(() -> cards.isCompleted()));
        assertEquals(cards.getResult().get(0).getHolder(), payment.get("maskedCard").getAsString());
    }

    /** The Google Geocoding web service, which can't be reached from here: the hotel's own place. */
    @Implements(GeocodeTask.class)
    public static class HotelGeocoder extends ShadowPausedAsyncTask<String, Void, Pair<Double, Double>> {
        @Implementation
        protected Pair<Double, Double> geocodeWithGoogle(String address) {
            return new Pair<>(52.515, 13.389);
        }
    }

    @Test
    @Config(shadows = HotelGeocoder.class)
    public void hotelRoomGetsADeliveryAfterTheHotelCodeIsScanned() throws Exception {
        SettingsLoader.getSettings().setProperty("app.maps.api.key", "any");
        openRestaurant(OrderType.DELIVERY);
        add("i4", 5);
        final View root = checkout();
        validatePhone(root, "030123456");
        assertTrue(waitFor(() -> find(root, ChooseAddressStep.class) != null));

        // the hotel's code typed into the scanner, then the hotel's address picked
        AddressListView2 addresses = find(root, AddressListView2.class);
        addresses.getChildAt(addresses.getChildCount() - 1).performClick();
        settle();
        QrCodeScanner scanner = find(root, QrCodeScanner.class);
        ((android.widget.TextView) scanner.getChildAt(0)).setText("HOTEL1-ROOMS");
        scanner.getChildAt(1).performClick();
        assertTrue(waitFor(() -> find(root, AddressItemView.class) != null));
        find(root, AddressItemView.class).performClick();
        settle();
        assertTrue(find(root, ArrivalStep.class) != null);
        ((View) find(root, ArrivalStep.class).findViewById(R.id.tii_text).getParent()).performClick();
        settle();
        assertTrue(find(root, RoomNoStep.class) != null);
        type(root, R.id.rwv_room_no, "412");
        // the room's footer, then the notifications' footer
        find(root, SlideInPlaceButton.class).performClick();
        settle();
        find(root, SlideInPlaceButton.class).performClick();
        settle();
        assertTrue(find(root, SummaryStep.class) != null);
        slide(find(root, SlideInPlaceButton.class));

        assertTrue(waitFor(() -> !Orders.placed(backend).isEmpty()));
        JsonObject delivery = Orders.placed(backend).get(0).getAsJsonObject("delivery");
        assertEquals("412", delivery.get("room").getAsString());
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
        final CheckoutConfigurationProvider[] wizard = new CheckoutConfigurationProvider[1];
        session().getConfig().requestSignal(EventType.GET_CHECKOUT_PROVIDER, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType type, Object... values) {
                wizard[0] = (CheckoutConfigurationProvider) values[0];
            }
        });

        assertEquals("[NamePhoneStep, ArrivalStep, OrderTrackingStep]", steps(wizard[0]));
        session().getTotals().updatePhone("030123456", "+4930123456", true, false);
        assertEquals("[ArrivalStep, OrderTrackingStep]", steps(wizard[0]));
        session().getPaymentMethod().setDiscount(OrderType.DELIVERY);
        assertEquals("[ChooseAddressStep, ArrivalStep]", steps(wizard[0]));
        // a diner who does not organise the table only waits for the organiser
        session().getPaymentMethod().getPrimarySeat().setCurrentUser(false);
        assertEquals("[NotOrganizerStep]", steps(wizard[0]));
    }
}
