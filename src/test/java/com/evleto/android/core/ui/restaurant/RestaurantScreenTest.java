/*
 * Opens a restaurant the way the app does: a nearby search from a set location, the branch picked
 * by code, and its restaurant intent launched. The helpers then wait until the menu's section
 * views are drawn. Tests act on the screen by text: text walks the view tree for a shown TextView,
 * row climbs to the nearest clickable ancestor to tap, and count tallies views of a type. Between
 * taps, menu, order and cart state are read back from the session's CheckoutScreen, so assertions
 * check both the screen and the model.
 */
package com.evleto.android.core.ui.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.evleto.android.AppTest;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.LocaleUtils;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.group.GroupFlowPresenter;
import com.evleto.android.core.ui.options.OptionsSummaryView;
import com.evleto.android.core.ui.place.items.MenuItemPanel;
import com.evleto.android.core.ui.place.sections.PlainSectionView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import bolts.CancellationTokenSource;
import bolts.Task;

/**
 * From the start: the branch "Pizza Uno Mitte" as the app's nearby search
 * finds it, opened as the place list opens it (its restaurant intent), against the backend
 * stand-in; then the rules the menu rests on.
 */
public class RestaurantScreenTest extends AppTest {

    private CheckoutScreen session() {
        return CoreManager.getInstance().getSession();
    }


    private RestaurantActivity openRestaurant() throws Exception {
        // Every test that opens a restaurant this way starts from a signed-up diner; the
        // coordinates place the search next to the branch.
        signUpDiner();
        return openBranch("UNO-MITTE", 52.529, 13.401);
    }

    private RestaurantActivity openBranch(String code, double latitude, double longitude) throws Exception {
        Location here = new Location("test");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The token comes from a fresh source that is never cancelled, so the search always runs
        // to completion.
        final Task<List<Branch>> search = session().getDelivery().searchNearbyRestaurants(here, false, OrderType.PICKUP,
                new CancellationTokenSource().getToken());
        assertTrue(waitFor(() -> search.isCompleted()));
        Branch branch = null;
        // Scans the whole result and keeps the last branch whose code matches.
        for (Branch b : search.getResult()) {
            if (code.equals(b.getCode())) {
                branch = b;
            }
        }
        Intent intent = IntentFactory.createRestaurantIntent(RuntimeEnvironment.getApplication(), branch, null, OrderType.PICKUP, "list");
        final RestaurantActivity activity = launch(RestaurantActivity.class, intent).get();
        // The screen counts as ready once at least one section view is in the tree.
        assertTrue(waitFor(() -> count(activity.getWindow().getDecorView(), PlainSectionView.class) > 0));
        return activity;
    }

    /**
     * Depth-first count that includes the view itself: a non-matching group holding two matching
     * children gives 2.
     */
    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    /**
     * Keeps the nodes' order, so assertions on the list also check order.
     */
    private static List<String> names(List<? extends MenuNode> nodes) {
        List<String> names = new ArrayList<>();
        for (MenuNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    /**
     * Linear search by exact title over the session menu; gives null when no section has that
     * title.
     */
    private MenuSection section(String title) {
        for (MenuSection section : session().getMenu().getSections()) {
            if (title.equals(section.getTitle())) {
                return section;
            }
        }
        return null;
    }

    /** The shown view that reads the text. */
    public static View text(View view, String text) {
        // Depth-first, returning the first match in child order; the match must be exact (case
        // included), and the view and all its ancestors must be visible.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row a person taps to reach the text: its nearest clickable view. */
    public static View row(View view) {
        // Gives the view itself when it is already clickable.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void openSection(RestaurantActivity activity, String title) throws Exception {
        // Section headers show the title upper-cased and spaced out with spaceOutText at 0.3f, so
        // the title is changed the same way before the search.
        tap(row(text(activity.getWindow().getDecorView(), CoreUtils.spaceOutText(title.toUpperCase(), 0.3f).toString())));
    }

    /**
     * Opens a dish of the open section, taps its choices page by page (a size turns the page, null
     * is the page's button) and adds it; returns the words its summary page showed, if it had one.
     */
    private List<String> addDish(RestaurantActivity activity, String dish, String... choices) throws Exception {
        View screen = activity.getWindow().getDecorView();
        tap(row(text(screen, dish)));
        for (String choice : choices) {
            // A null choice taps the page's select button instead of a named row.
            tap(choice != null ? row(text(screen, choice)) : activity.findViewById(R.id.nofv_select_btn));
        }
        // Its summary page, once at rest.
        List<String> summary = new ArrayList<>();
        // Polls until the list is non-empty and no word carries the ? mark. The result of waitFor
        // is not checked, so a dish with no summary page returns whatever the last poll collected.
        waitFor(() -> {
            summary.clear();
            summaryWords(screen, false, summary, new int[1]);
            return !summary.isEmpty() && !summary.toString().contains("?");
        });
        // The summary page, where there is one, adds the dish with the same button.
        View add = activity.findViewById(R.id.nofv_select_btn);
        // isShown keeps the test from tapping a select button that is in the tree but hidden.
        if (add != null && add.isShown()) {
            tap(add);
        }
        // The dish flies to the cart and its panel closes.
        assertTrue(waitFor(() -> count(screen, MenuItemPanel.class) == 0));
        return summary;
    }

    /** The words of the summary page, from the top down; "?" marks one not seen or not below the one before it. */
    private static void summaryWords(View view, boolean inSummary, List<String> words, int[] bottom) {
        // Once an OptionsSummaryView is entered, inSummary stays true for its whole subtree.
        // bottom[0] carries the lowest edge so far across the recursion. A word gets ? if its top
        // is above that edge, it has zero size, or it is not seen. For example, a word at y 100
        // with height 20 sets the edge to 120, so the next word must start at 120 or below.
        inSummary |= view instanceof OptionsSummaryView;
        if (inSummary && view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            words.add((at[1] >= bottom[0] && view.getWidth() > 0 && view.getHeight() > 0 && seen((TextView) view) ? "" : "?") + ((TextView) view).getText());
            bottom[0] = at[1] + view.getHeight();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                summaryWords(((ViewGroup) view).getChildAt(i), inSummary, words, bottom);
            }
        }
    }

    @Test
    public void restaurantOpensWithItsMenuAndStocks() throws Exception {
        RestaurantActivity activity = openRestaurant();

        Menu menu = session().getMenu();
        assertEquals("r1", session().getPrimaryOrder().getRestaurantId());
        // The branch's menu is drawn as two section views.
        assertEquals(2, count(activity.getWindow().getDecorView(), PlainSectionView.class));

        // A tap on the section opens its dishes under the section's name.
        openSection(activity, "Pizzas");
        ViewPager pages = (ViewPager) activity.findViewById(R.id.sp_pager);
        // The title of the pager's current page names the opened section.
        assertEquals("Pizzas", pages.getAdapter().getPageTitle(pages.getCurrentItem()));
        for (String dish : new String[] {"Margherita", "Diavola", "Truffle special"}) {
            assertTrue(dish, text(pages, dish) != null);
        }
        // Three truffle pizzas left: the item is marked low, the others are not.
        assertEquals(StockInfo.Status.LOW, menu.getStockLookup().resolveStatus(menu.findItem("i3"), null, null));
        assertEquals(StockInfo.Status.NORMAL, menu.getStockLookup().resolveStatus(menu.findItem("i1"), null, null));
    }

    @Test
    public void favouriteAndContactFromTheRestaurantInfo() throws Exception {
        RestaurantActivity activity = openRestaurant();

        tap(activity.findViewById(R.id.ra_favourite));
        // The favourite flag is kept in the session totals for the order, and the button label
        // switches to the removal wording.
        assertTrue(session().getTotals().isFavourite(session().getPrimaryOrder()));
        assertEquals("Remove favourite", ((TextView) activity.findViewById(R.id.ra_favourite)).getText().toString());

        tap(activity.findViewById(R.id.ra_info));
        tap(activity.findViewById(R.id.ri_location));
        // The location tap starts a map intent, whose geo URI begins with the branch's latitude.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertTrue(map.getData().toString().startsWith("geo:52.529"));
    }

    @Test
    public void twoDishesWithOptionsAreAddedAndTheCartOpensFromTheRestaurant() throws Exception {
        RestaurantActivity activity = openRestaurant();
        // The floating cart stays hidden while the cart is empty.
        assertFalse(activity.findViewById(R.id.rm_floating_cart).isShown());

        // A large Margherita with olives (size, extras, then the summary adds it), a plain Diavola.
        openSection(activity, "Pizzas");
        // Its summary page: the dish, each group's name over its choice, and the price, one under another.
        assertEquals("[Margherita, Size, Large, Extras, Olives, 1250€]",
                addDish(activity, "Margherita", "Large", "Olives", null).toString());
        // Two null choices press the page button twice, one page after the other, with no named
        // choice.
        addDish(activity, "Diavola", null, null);

        List<String> lines = new ArrayList<>();
        for (OrderLine line : session().getPaymentMethod().getPrimarySeat().getCartItems().values()) {
            lines.add(line.getMenuItem().getName() + " " + line.getSelections().values().size());
        }
        // The expected string fixes both the order of the cart lines and each line's selection
        // count.
        assertEquals("[Margherita 2, Diavola 2]", lines.toString());

        // The floating cart shows once there are lines and opens the cart.
        tap(activity.findViewById(R.id.rm_floating_cart));
        // Tapping the cart starts CheckoutActivity instead of changing the screen in place, so the
        // started intent is checked.
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), cart.getComponent().getClassName());
    }

    @Test
    public void romanianMenuReadsInTheChosenLanguage() throws Exception {
        signUpDiner();
        // The language chosen in onboarding before any restaurant: Romanian menus read in English.
        final Task<Void> chosen = session().getTranslator().translateMenu(new LanguageSetting("Ann", "ro", "en", true),
                new CancellationTokenSource().getToken());
        // The translation task must complete before the branch opens; the checks below then expect
        // an English section header and translated item names.
        assertTrue(waitFor(() -> chosen.isCompleted()));

        RestaurantActivity activity = openBranch("CASA-LIPSCANI", 44.4316, 26.1003);
        View screen = activity.getWindow().getDecorView();
        assertTrue(text(screen, CoreUtils.spaceOutText("SOUPS", 0.3f).toString()) != null);
        // The section is still found by its raw menu title, while getLocalizedName gives the
        // translated item name.
        assertEquals("Tripe soup", section("Ciorbe").getItems().get(0).getLocalizedName());

        // The language bar changes the menu's language.
        tap(row(text(screen, "Translated menu: change language")));
        // The language row is found by the capitalized display name that LocaleUtils gives for de.
        tap(row(text(screen, CoreUtils.capitalize(LocaleUtils.getLanguageName("de")))));
        // Polls for the German header, because the change does not show right after the tap.
        assertTrue(waitFor(() -> text(screen, CoreUtils.spaceOutText("SUPPEN", 0.3f).toString()) != null));
        assertEquals("Kuttelsuppe", section("Ciorbe").getItems().get(0).getLocalizedName());
    }

    @Test
    public void anOrderOfTheLastDishesShowsTheMenuBarWhoseTapReloadsTheStocks() throws Exception {
        RestaurantActivity activity = openRestaurant();
        View screen = activity.getWindow().getDecorView();
        openSection(activity, "Pizzas");
        // The low stock of the truffle pizza shows as Few left and must be truly visible, not just
        // present in the tree.
        assertTrue(seen((TextView) text(screen, "Few left")));

        // another diner orders the three truffle pizzas left, for pickup
        placePickup("d2", "Bo", "i3", 3, "[{\"id\":\"size3\",\"s\":[1]}]", null);
        String bar = activity.getString(R.string.menu_stocksUpdated);
        // The stocks bar appears after the other diner's order without any tap on this screen.
        assertTrue(waitFor(() -> text(screen, bar) != null));
        tap(row(text(screen, bar)));
        // Tapping the bar reloads the stocks: one poll checks both that the bar is gone and that
        // the item reads Sold out.
        assertTrue(waitFor(() -> text(screen, bar) == null && text(screen, "Sold out") != null));
        assertTrue(seen((TextView) text(screen, "Sold out")));
    }

    @Test
    public void groupIsCreatedAndShared() throws Exception {
        RestaurantActivity activity = openRestaurant();
        // Creating a group needs the payment method and its main item, which appear only some time
        // after the restaurant opens.
        assertTrue(waitFor(() -> session().getPaymentMethod() != null && session().getPaymentMethod().getMainItem() != null));

        // The cart's group flow makes the table a group and shares its invitation link.
        GroupFlowPresenter group = new GroupFlowPresenter(session(), session().getPaymentMethod());
        final Task<String> link = group.createGroup(null, true, false);
        assertTrue(waitFor(() -> link.isCompleted()));
        assertFalse(link.getResult().isEmpty());
        // Making the table a group seats it and makes card payments required.
        assertTrue(session().getPaymentMethod().isSeated());
        assertTrue(session().getPaymentMethod().isRequireCardPayments());

        group.shareGroup(activity, link.getResult());
        // shareGroup starts a chooser; the share intent inside it carries the link at the end of
        // its text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link.getResult()));
    }
}
