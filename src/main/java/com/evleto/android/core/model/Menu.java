/*
 * Holds a restaurant's menu: its sections, a snapshot of items by key, option groups, stock lookup
 * and translator. applySections snapshots every item into cachedItems before filtering the
 * sections for an order type, so getCachedItems still returns the items that the filter removed.
 * Any change to the section list made through setSections or insertSection drops that snapshot,
 * and later reads rebuild the map from the current sections. The translator set on the menu is
 * passed to every section, including sections inserted later.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.command.MenuTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The menu of a restaurant as it is shown: its sections with their items, the option groups the
 * items refer to, the stock of the items and the translation in use.
 */
public class Menu {

    private Restaurant restaurant;
    private MenuData menuData;
    private List<MenuSection> sections;
    private Map<String, ModifierGroup> modifierGroups;
    /**
     * Snapshot of items by key taken by applySections; null means none was taken or it has been
     * dropped since, and readers then rebuild it from the current sections without storing the
     * result.
     */
    private Map<String, MenuItem2> cachedItems;
    private MenuTarget target;
    private StockLookup lookup;
    private DisplayContext translator;
    private boolean loaded;
    private boolean prefetched;
    private boolean draft;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    /**
     * The restaurant the menu belongs to, for requests about it (id and restaurant id).
     */
    public Restaurant getInfo() {
        return restaurant;
    }

    public MenuData getMenuData() {
        return menuData;
    }

    public void setMenuData(MenuData menuData) {
        this.menuData = menuData;
    }

    public void setData(MenuData menuData) {
        setMenuData(menuData);
    }

    public String getMenuId() {
        // Null when no menu data has been set.
        return menuData != null ? menuData.getId() : null;
    }

    public List<MenuSection> getSections() {
        return sections;
    }

    public void setSections(List<MenuSection> sections) {
        this.sections = sections;
        // A new list makes any snapshot stale, so the snapshot is dropped.
        cachedItems = null;
    }

    public void addSection(MenuSection section) {
        // Appends to the end; with no list yet the index is 0, and insertSection creates the list.
        insertSection(section, sections != null ? sections.size() : 0);
    }

    /**
     * Puts the section at the index (or at the end when the index is past it); the menu's
     * translator is handed on to it.
     */
    public void insertSection(MenuSection section, int index) {
        if (section == null) {
            return;
        }
        if (sections == null) {
            sections = new ArrayList<>();
        }
        // The index is clamped to 0..size, so -3 inserts at the front and 99 on a list of 4
        // appends at index 4.
        sections.add(Math.min(Math.max(index, 0), sections.size()), section);
        // Without a translator the section keeps whatever it had; a null translator is not passed
        // on here.
        if (translator != null) {
            section.setTranslator(translator);
        }
        // Dropping the snapshot also forgets any items that an earlier applySections removed.
        cachedItems = null;
    }

    /**
     * The item with the given id (or key) in any section, or null.
     */
    public MenuItem2 findItem(String itemId) {
        if (itemId == null || sections == null) {
            return null;
        }
        for (MenuSection section : sections) {
            // Sections search in order, so the first section holding the id wins.
            MenuItem2 item = section.findItemById(itemId);
            if (item != null) {
                return item;
            }
        }
        // Falls back to a search by key over every item in the current sections and their
        // subsections; items removed by applySections are not found here.
        return collectItems().get(itemId);
    }

    /**
     * Every item the menu had when it was loaded, by key, including the ones the order type
     * removed later, so lines that hold them can still be shown.
     */
    public Map<String, MenuItem2> getCachedItems() {
        // Without a snapshot, the map is rebuilt on every call and not kept.
        return cachedItems != null ? cachedItems : collectItems();
    }

    /**
     * Keeps only the sections and items served for the order type. A venue with the same menu for
     * every order type keeps all of them. The items are remembered first (see getCachedItems).
     */
    public void applySections(OrderType orderType, int venueFlags) {
        // The snapshot is taken before any filtering, even when no filter follows, so removed
        // items stay reachable through getCachedItems.
        cachedItems = collectItems();
        // SAME_MENU_FOR_ORDER_TYPES.has tests the venue's capability bits; a null order type or a
        // missing section list also keeps everything.
        if (sections == null || orderType == null
                || Venue2.VenueCapability.SAME_MENU_FOR_ORDER_TYPES.has(venueFlags)) {
            return;
        }
        List<MenuSection> kept = new ArrayList<>();
        for (MenuSection section : sections) {
            // A section is kept when pruneBy returns false; null is passed as its second argument.
            if (!section.pruneBy(orderType, null)) {
                kept.add(section);
            }
        }
        // A new list replaces the old one, so a list passed to setSections is left unchanged.
        sections = kept;
    }

    private Map<String, MenuItem2> collectItems() {
        Map<String, MenuItem2> items = new HashMap<>();
        if (sections != null) {
            for (MenuSection section : sections) {
                collectItems(section, items);
            }
        }
        return items;
    }

    private static void collectItems(MenuSection section, Map<String, MenuItem2> items) {
        // Items are keyed by getKey; when two items share a key, the one reached later replaces
        // the earlier in the map.
        for (MenuItem2 item : section.getItems()) {
            items.put(item.getKey(), item);
        }
        // Recurses depth-first into subsections, so nested items are indexed as well.
        for (MenuSection subsection : section.getSubsections()) {
            collectItems(subsection, items);
        }
    }

    public Map<String, ModifierGroup> getModifierGroups() {
        return modifierGroups;
    }

    public void setModifierGroups(Map<String, ModifierGroup> modifierGroups) {
        this.modifierGroups = modifierGroups;
    }

    public MenuTarget getTarget() {
        return target;
    }

    public void setTarget(MenuTarget target) {
        this.target = target;
    }

    public StockLookup getStockLookup() {
        return lookup;
    }

    public void setLookup(StockLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * The menu can be translated when its own language is known.
     */
    public boolean isTranslatable() {
        // Decided by the restaurant's tagline being non-empty; a menu without a restaurant is
        // never translatable.
        return restaurant != null && !TextUtils.isEmpty(restaurant.getTagline());
    }

    /**
     * The translation used for the section titles; null goes back to the original texts.
     */
    public void setTranslator(DisplayContext translator) {
        this.translator = translator;
        // Null is passed on as well, so every section goes back to its original texts.
        if (sections != null) {
            for (MenuSection section : sections) {
                section.setTranslator(translator);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setPrefetched(boolean prefetched) {
        this.prefetched = prefetched;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }
}
