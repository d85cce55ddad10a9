/*
 * Parses one fixed menu JSON with SectionParser and checks two rules of the resulting Menu. The
 * first is that applySections keeps only the items served for an order type, unless the venue
 * capability says one menu serves every type. The second is that an OrderLine's total adds the
 * chosen size's price and the extras priced for that size. parse reads a fresh Menu for each case,
 * so one applySections call does not affect the next. names flattens the sections into
 * "title/name" strings so a whole menu compares as one string.
 */
package com.evleto.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evleto.android.core.adapters.SectionParser;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ref.ItemResolver;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules of the menu model as Menu/getMenuContent fills it (SectionParser): the menu kept for an
 * order type, and the price of an item with a size and extras.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuModelRulesTest {

    // Calzone and Panzerotto are served for pickup only (flag 16, Venue2 SERVICE_TYPE_PICKUP).
    private static final String MENU = "[{\"Model\":{\"categs\":["
            + "{\"id\":\"s1\",\"name\":\"Pizzas\",\"items\":["
            + "{\"id\":\"p1\",\"type\":1,\"name\":\"Calzone\",\"price\":\"9.00\",\"flags\":16},"
            + "{\"id\":\"p2\",\"type\":1,\"name\":\"Pizza\",\"price\":\"8.00\",\"options\":{"
            + "\"size\":{\"n\":\"Size\",\"t\":0,\"os\":[{\"id\":1,\"n\":\"Regular\",\"ps\":[\"8.00\"]},{\"id\":2,\"n\":\"Large\",\"ps\":[\"11.00\"]}]},"
            + "\"extras\":{\"n\":\"Extras\",\"t\":2,\"maxSel\":3,\"os\":[{\"id\":1,\"n\":\"Olives\",\"ps\":[\"1.00\",\"1.50\"]},"
            + "{\"id\":2,\"n\":\"Burrata\",\"of\":1,\"ps\":[\"2.00\"]}]}}}]},"
            + "{\"id\":\"s2\",\"name\":\"Take away\",\"items\":[{\"id\":\"p3\",\"type\":1,\"name\":\"Panzerotto\",\"price\":\"5.00\",\"flags\":16}]}"
            + "]}}]";

    private static Menu parse() throws Exception {
        return (Menu) new SectionParser().read(new JsonReader(new StringReader(MENU)));
    }

    private static List<String> names(Menu menu) {
        List<String> names = new ArrayList<>();
        for (MenuSection section : menu.getSections()) {
            for (MenuItem2 item : section.getItems()) {
                names.add(section.getTitle() + "/" + item.getName());
            }
        }
        return names;
    }

    @Test
    public void menuForAnOrderTypeKeepsOnlyWhatItServes() throws Exception {
        Menu delivery = parse();
        delivery.applySections(OrderType.DELIVERY, 0);

        // Delivery drops both flag-16 items. The Take away section, left with nothing, is dropped
        // along with them.
        assertEquals("[Pizzas/Pizza]", names(delivery).toString());
        // Lines that hold a dropped item still find it.
        assertNotNull(delivery.getCachedItems().get("p1"));

        Menu same = parse();
        // Passing the capability value as the second argument keeps every item and section for the
        // same order type.
        same.applySections(OrderType.DELIVERY, Venue2.VenueCapability.SAME_MENU_FOR_ORDER_TYPES.getValue());
        assertEquals("[Pizzas/Calzone, Pizzas/Pizza, Take away/Panzerotto]", names(same).toString());
    }

    @Test
    public void sizeSetsThePriceAndTheExtrasPriceFollowsTheSize() throws Exception {
        final Menu menu = parse();
        // The resolver maps an ItemRef id or key straight to the menu's modifier groups, so "size"
        // and "extras" reach the groups parsed from the pizza's options.
        ItemResolver groups = new ItemResolver() {
            @Override
            public ModifierGroup resolve(ItemRef ref) {
                return menu.getModifierGroups().get(ref.getId());
            }

            @Override
            public ModifierGroup resolveKey(String key) {
                return menu.getModifierGroups().get(key);
            }
        };
        MenuItem2 pizza = menu.findItem("p2");

        // Large: 11.00 for the size, then olives at their second price of 1.50 and burrata at
        // 2.00, which makes 14.50.
        assertEquals(14.5, line(pizza, groups, 2).getTotalPrice(), 0.001);
        // Regular: its own price and the first extras price; the burrata is free below its offset.
        assertEquals(9.0, line(pizza, groups, 1).getTotalPrice(), 0.001);
    }

    /**
     * Builds a line for the item with the caller's size option picked, plus extras 1 and 2 every
     * time. The size selection is added before the extras, which are then priced for that size.
     */
    private static OrderLine line(MenuItem2 item, ItemResolver groups, int size) {
        OrderLine line = new OrderLine(item, null);
        Selection sizes = new Selection(new ItemRef("size", groups));
        sizes.addSelection(size);
        line.addSelection(sizes);
        Selection extras = new Selection(new ItemRef("extras", groups));
        extras.addSelection(1);
        extras.addSelection(2);
        line.addSelection(extras);
        return line;
    }
}
