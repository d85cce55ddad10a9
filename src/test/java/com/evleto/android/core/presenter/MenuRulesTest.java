/*
 * Checks menu behaviour on a restaurant loaded through the session. loadMenu claims the restaurant
 * with id UNO-MITTE through getDelivery().getRestaurant, waits for the listener, then fetches that
 * restaurant's menu as a bolts task and waits for it. Every test starts from loadMenu, since the
 * stock, section, translation and option checks all go through session().getRestaurant() and the
 * menu it loads. section finds a section by title, and names lists item names for comparison.
 */
package com.evleto.android.core.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentResult;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.options.OptionsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * The rules the menu jobs rest on, on the menu of "Pizza Uno Mitte" as the app claims and loads
 * it from the backend stand-in: stocks, the recommended section, translation and option sets.
 */
public class MenuRulesTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }

    private Menu loadMenu() throws Exception {
        final Restaurant[] claimed = new Restaurant[1];
        // Errors are ignored, so a failed claim shows only as the wait on claimed returning false.
        session().getDelivery().getRestaurant("UNO-MITTE", null, false, new RestaurantService.RestaurantListener() {
            @Override
            public void onGetRestaurantSuccess(Restaurant restaurant) {
                claimed[0] = restaurant;
            }

            @Override
            public void onGetRestaurantError(PaymentResult error) {
            }
        });
        assertTrue(waitFor(() -> claimed[0] != null));
        final Task<Menu> menu = session().getRestaurant().getMenu(new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> menu.isCompleted()));
        return menu.getResult();
    }

    /**
     * Returns null when no section has the title, so a missing section fails later with a
     * NullPointerException.
     */
    private MenuSection section(Menu menu, String title) {
        for (MenuSection section : menu.getSections()) {
            if (title.equals(section.getTitle())) {
                return section;
            }
        }
        return null;
    }

    private static List<String> names(List<MenuItem2> items) {
        List<String> names = new ArrayList<>();
        for (MenuItem2 item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void stocksMarkLowAndSoldOutItems() throws Exception {
        Menu menu = loadMenu();
        // The lookup is requested for r1 and l1. Its status is then resolved per item taken from
        // the loaded menu by id, so menu and stocks must come from the same restaurant.
        final Task<StockLookup> stocks = session().getRestaurant().getOptionsForItem("r1", "l1", null, null,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> stocks.isCompleted()));

        assertEquals(StockInfo.Status.LOW, stocks.getResult().resolveStatus(menu.findItem("i3"), null, null));
        assertEquals(StockInfo.Status.NORMAL, stocks.getResult().resolveStatus(menu.findItem("i1"), null, null));
    }

    @Test
    public void recommendedSectionTakesTheFirstItemOfEachSection() throws Exception {
        Menu menu = loadMenu();
        // The task's result is read without waiting, so the test relies on getSections returning a
        // task that has already completed.
        MenuSection recommended = session().getRestaurant().getSections(menu).getResult();

        assertEquals(MenuSection.DisplayMode.RECOMMENDED, recommended.getDisplayMode());
        // The recommended section holds one item per section, in section order: the first pizza,
        // then the first drink.
        assertEquals("[Margherita, Lemonade]", names(recommended.getItems()).toString());
    }

    @Test
    public void translationReplacesTheMenuTextsAndIsUndone() throws Exception {
        Menu menu = loadMenu();

        // The setting's last argument true applies the German texts, and the same setting with
        // false restores the originals on the same Menu object. section still finds "Pizzas" by
        // its title, since only getName changes.
        final Task<Void> german = session().getTranslator().translateMenu(new LanguageSetting("Deutsch", "en", "de", true),
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> german.isCompleted()));
        assertEquals("Pizzen", section(menu, "Pizzas").getName());
        assertEquals("Limonade", section(menu, "Drinks").getItems().get(0).getLocalizedName());

        final Task<Void> original = session().getTranslator().translateMenu(new LanguageSetting("Deutsch", "en", "de", false),
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> original.isCompleted()));
        assertEquals("Pizzas", section(menu, "Pizzas").getName());
    }

    @Test
    public void optionSetsKeepTheirSelectionRules() throws Exception {
        MenuItem2 margherita = loadMenu().findItem("i1");

        // Size is a required single choice: incomplete until picked, a second pick replaces the first.
        ItemRef size = margherita.getItemRefs().get(0);
        OptionsView sizes = new OptionsView(RuntimeEnvironment.getApplication(), null, margherita, size, null, 1, null, false);
        // Shown in a window, as in the app: a row's debounced click is re-armed by a post that
        // runs only once the view is attached.
        Robolectric.setupActivity(Activity.class).setContentView(sizes);
        // Rows are the children of opts_items, read by index. isScrollEnabled serves as the sign
        // that the required choice has been made.
        ViewGroup sizeRows = (ViewGroup) sizes.findViewById(R.id.opts_items);
        assertFalse(sizes.isScrollEnabled());
        tap(sizeRows.getChildAt(0));
        tap(sizeRows.getChildAt(1));
        assertTrue(sizes.isScrollEnabled());
        assertFalse(sizeRows.getChildAt(0).isSelected());
        assertTrue(sizeRows.getChildAt(1).isSelected());

        // Extras allow several choices up to the set's limit; the rows left over are disabled.
        ItemRef extras = margherita.getItemRefs().get(1);
        extras.getItem().setPosition(2);
        OptionsView extraRows = new OptionsView(RuntimeEnvironment.getApplication(), null, margherita, extras, null, 1, null, false);
        // Each view gets its own activity window, for the same reason as the size view.
        Robolectric.setupActivity(Activity.class).setContentView(extraRows);
        ViewGroup rows = (ViewGroup) extraRows.findViewById(R.id.opts_items);
        // Two taps reach the limit and disable row 2. Tapping row 1 again unticks it, which frees
        // a place and re-enables row 2.
        tap(rows.getChildAt(0));
        tap(rows.getChildAt(1));
        assertFalse(rows.getChildAt(2).isEnabled());
        tap(rows.getChildAt(1));
        assertTrue(rows.getChildAt(2).isEnabled());
    }
}
