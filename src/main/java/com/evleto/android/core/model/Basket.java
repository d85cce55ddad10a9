/*
 * Lazily creates a Restaurant and routes almost every setter into one of its fields, so the basket
 * is a write-through front over that order; only total, quantity, pickup and note are kept on the
 * basket itself. Any call that goes through getOrCreateOrder can come first, because the order
 * appears on demand. getLines reads back through the Menu that addLine installs as the order's
 * current menu.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.cart.CartItem;
import com.evleto.android.core.image.ItemImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Basket {

    /**
     * Null until setOrder or the first call through getOrCreateOrder; getOrder returns it as it
     * stands, so it may still be null.
     */
    private Restaurant order;
    private double total;
    private int quantity;
    private boolean pickup;
    private String note;

    /**
     * Returns null, not an empty list, when the menu data or its targets are null; otherwise one
     * MenuSection per SectionTarget in the targets' order, so three targets give a three-element
     * list.
     */
    public List<MenuSection> getLines() {

        List<MenuSection> t = null;

        if (getCurrentCart() != null && getCurrentCart().getTargets() != null) {
            t = new ArrayList<>(getCurrentCart().getTargets().size());
            for (SectionTarget section : getCurrentCart().getTargets()) {
                t.add(section.getSection());
            }
        }

        return t;
    }

    private MenuData getCurrentCart() {
        return getOrCreateOrder().getCurrentMenu().getMenuData();
    }

    /**
     * Wraps the data in a new Menu linked back to the order and makes it the order's current menu,
     * which getLines then reads.
     */
    public void addLine(MenuData line) {

        Restaurant order = getOrCreateOrder();
        Menu menu = new Menu();
        menu.setRestaurant(order);
        menu.setMenuData(line);
        order.setCurrentMenu(menu);
        // setPaymentStatus writes this same session field, so whichever of the two runs last
        // decides its value.
        order.getSession().setEmail(line.getId());
    }

    public void addOption(Branding option) {
        getOrCreateOrder().setBranding(option);
    }

    public Restaurant getOrder() {
        return order;
    }

    public void setOrder(Restaurant order) {
        this.order = order;
    }

    /**
     * The first call through any delegating setter creates an empty Restaurant; later calls reuse
     * that same instance.
     */
    private Restaurant getOrCreateOrder() {
        if (order == null) {
            order = new Restaurant();
        }
        return order;
    }

    public void setDeliveryAddress(String string) {
        getOrCreateOrder().setName(string);
    }

    public void setDeliveryNote(String string) {
        getOrCreateOrder().setDescription(string);
    }

    public void addComment(String string) {
        getOrCreateOrder().setLocation(new Currency(string));
    }

    public void setTableName(String string) {
        getOrCreateOrder().setOpenTableUrl(string);
    }

    public void setPaymentNote(String string) {
        getOrCreateOrder().getSession().setPhone(string);
    }

    public void setPaymentStatus(String string) {
        getOrCreateOrder().getSession().setEmail(string);
    }

    public void setPaymentReference(String string) {
        getOrCreateOrder().getSession().setWebsite(string);
    }

    public boolean isPickup() {
        return pickup;
    }

    public void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Baskets compare by their order's name, the value setDeliveryAddress stores.
     */
    @Override
    public boolean equals(Object obj) {
        return order.getName().equals(((Basket) obj).order.getName());
    }

    public void setTime(long time) {
        getOrCreateOrder().setLastUpdated(time);
    }

    public void setTimeSlot(String string) {
        getOrCreateOrder().setPhone(string);
    }

    public void setItems(List<Product> items) {
        getOrCreateOrder().setProducts(items);
    }

    public void setFlag(boolean flag) {
        getOrCreateOrder().setOpen(flag);
    }

    /**
     * The three count setters land on different order fields: count on capacity, max on count and
     * min on selectedIndex, which OrderSettings.getMinimumOr reads back as a fallback minimum.
     */
    public void setCount(int count) {
        getOrCreateOrder().setCapacity(count);
    }

    public void setCountMax(int count) {
        getOrCreateOrder().setCount(count);
    }

    public void setCountMin(int count) {
        getOrCreateOrder().setSelectedIndex(count);
    }

    public void setMode(int mode) {
        getOrCreateOrder().setCapabilities(mode);
    }

    public void setZone(TimeZone time) {
        getOrCreateOrder().setTimeZone(time);
    }

    public void setLabel(String val) {
        getOrCreateOrder().setNote(val);
    }

    public void setTitle(String val) {
        getOrCreateOrder().setMessage(val);
    }

    /**
     * setKey and setValue hand the string to the order to parse instead of storing it as given.
     */
    public void setKey(String val) {
        getOrCreateOrder().parseOptionIds(val);
    }

    public void setValue(String val) {
        getOrCreateOrder().parseLabel(val);
    }

    public void setExtra(String val) {
        getOrCreateOrder().setTagline(val);
    }

    public void setLevel(int val) {
        getOrCreateOrder().setFeatures(val);
    }

    public void setIndex(int val) {
        getOrCreateOrder().setSequence(val);
    }

    /**
     * total and quantity live on the basket, not on the order, so replacing the order through
     * setOrder leaves them unchanged.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return total;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setMap(Map<String, CartItem> mc) {
        getOrCreateOrder().setDishes(mc);
    }

    public void setCategories(List<ItemImage> categories) {
        getOrCreateOrder().setExtras(categories);
    }

    /**
     * setExtras and getExtras share the order's pending table, so getExtras returns what setExtras
     * last stored.
     */
    public void setExtras(Order2 order2) {
        getOrCreateOrder().setPendingTable(order2);
    }

    public Order2 getExtras() {
        return getOrCreateOrder().getPendingTable();
    }

    /**
     * Reads the order's features, the same field setLevel writes.
     */
    public int getLevel() {
        return getOrCreateOrder().getFeatures();
    }
}
