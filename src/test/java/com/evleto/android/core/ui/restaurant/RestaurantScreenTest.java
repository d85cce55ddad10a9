package com.evleto.android.core.ui.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.MenuOptionsActivity;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.ui.place.sections.PlainSectionView;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * J12, J13, J14 and J31 from the start: the branch "Pizza Uno Mitte" as the app's nearby search
 * finds it, opened as the place list opens it (its restaurant intent), against the backend
 * stand-in; then the rules the menu rests on.
 */
public class RestaurantScreenTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }


    private RestaurantActivity openRestaurant() throws Exception {
        signUpDiner();
        Location here = new Location("test");
        here.setLatitude(52.529);
        here.setLongitude(13.401);
        final Task<List<Branch>> search = session().getDelivery().searchNearbyRestaurants(here, false, OrderType.PICKUP,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> search.isCompleted()));
        Branch branch = null;
        for (Branch b : search.getResult()) {
            if ("UNO-MITTE".equals(b.getCode())) {
                branch = b;
            }
        }
        Intent intent = IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(), branch, null, OrderType.PICKUP, "list");
        final RestaurantActivity activity = launch(RestaurantActivity.class, intent).get();
        assertTrue(waitFor(() -> count(activity.getWindow().getDecorView(), PlainSectionView.class) > 0));
        return activity;
    }

    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    private static List<String> names(List<? extends MenuNode> nodes) {
        List<String> names = new ArrayList<>();
        for (MenuNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    private MenuSection section(String title) {
        for (MenuSection section : session().getMenu().getSections()) {
            if (title.equals(section.getTitle())) {
                return section;
            }
        }
        return null;
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void restaurantOpensWithItsMenuAndStocks() throws Exception {
        RestaurantActivity activity = openRestaurant();

        Menu menu = session().getMenu();
        assertEquals("r1", session().getPrimaryOrder().getRestaurantId());
        assertEquals(2, count(activity.getWindow().getDecorView(), PlainSectionView.class));
        assertEquals("[Margherita, Diavola, Truffle special]", names(section("Pizzas").getItems()).toString());
        // Three truffle pizzas left: the item is marked low, the others are not.
        assertEquals(StockInfo.Status.LOW, menu.getStockLookup().resolveStatus(menu.findItem("i3"), null, null));
        assertEquals(StockInfo.Status.NORMAL, menu.getStockLookup().resolveStatus(menu.findItem("i1"), null, null));
    }

    @Test
    public void favouriteAndContactFromTheRestaurantInfo() throws Exception {
        RestaurantActivity activity = openRestaurant();

        click(activity.findViewById(R.id.ra_favourite));
        assertTrue(session().getTotals().isFavourite(session().getPrimaryOrder()));

        click(activity.findViewById(R.id.ra_info));
        click(activity.findViewById(R.id.ri_location));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertTrue(map.getData().toString().startsWith("geo:52.529"));
    }

    @Test
    public void itemWithOptionsIsAddedToTheDinersOrder() throws Exception {
        openRestaurant();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuOptionsActivity.class);
        intent.putExtra("itemId", "i1");
        MenuOptionsActivity options = launch(MenuOptionsActivity.class, intent).get();
        MenuItem2 margherita = session().getMenu().findItem("i1");
        OrderLine line = new OrderLine(margherita, MenuItemLookup.getInstance());
        line.setQuantity(1);
        ItemRef size = margherita.getItemRefs().get(0);
        line.addSelectionFor(size);
        line.getSelections().get(size).addSelection(2);

        final Task<Boolean> added = options.compareOptions(line, null);
        assertTrue(waitFor(() -> added.isCompleted()));
        assertTrue(added.getResult());
        assertTrue(session().getPaymentMethod().getPrimarySeat().getCartItems().containsValue(line));
    }

    @Test
    public void menuIsTranslatedAndBack() throws Exception {
        openRestaurant();

        final Task<Void> german = session().getTranslator().translateMenu(new LanguageSetting("Deutsch", "en", "de", true),
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> german.isCompleted()));
        assertEquals("Pizzen", section("Pizzas").getName());
        assertEquals("Limonade", section("Drinks").getItems().get(0).getLocalizedName());

        final Task<Void> original = session().getTranslator().translateMenu(new LanguageSetting("Deutsch", "en", "de", false),
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> original.isCompleted()));
        assertEquals("Pizzas", section("Pizzas").getName());
    }

    @Test
    public void stocksChangedMarksTheMenuStocksForRefresh() throws Exception {
        openRestaurant();
        assertFalse(session().getMenu().getStockLookup().isEnabled());

        session().getConfig().fire(EventType.MENU_STOCKS_CHANGED);
        settle();

        assertTrue(session().getMenu().getStockLookup().isEnabled());
    }

    @Test
    public void groupIsCreatedAndShared() throws Exception {
        RestaurantActivity activity = openRestaurant();
        assertTrue(waitFor(() -> session().getPaymentMethod() != null && session().getPaymentMethod().getMainItem() != null));

        // J20: the cart's group flow makes the table a group and shares its invitation link.
        GroupFlowPresenter group = new GroupFlowPresenter(session(), session().getPaymentMethod());
        final Task<String> link = group.createGroup(null, true, false);
        assertTrue(waitFor(() -> link.isCompleted()));
        assertFalse(link.getResult().isEmpty());
        assertTrue(session().getPaymentMethod().isSeated());
        assertTrue(session().getPaymentMethod().isRequireCardPayments());

        group.shareGroup(activity, link.getResult());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link.getResult()));
    }
}
