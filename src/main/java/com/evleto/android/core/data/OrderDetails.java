/*
 * OrderDetails bundles one checkout: the Order2 with its seats, the delivery address, zone, time
 * slot, coordinates and radius, the restaurant and products, texts, charges and a card session.
 * The constructor sets most fields. session, note, active, timestamp and paid are set only through
 * setters. getSnapshot flattens the order's seats and their active lines into a Cart, caches it,
 * and builds it only when first asked or when the primaryOnly choice changes.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Cart;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.TimeSlot;
import com.evleto.android.core.model.UserAccount;

import java.util.List;

public class OrderDetails {


    private Order2 store;
    private Address3 cart;
    private TimeSlot schedule;
    private Product destination;
    private int count;
    private String tag;
    private String footer;
    private double latitude;
    private double longitude;
    private double radius;
    private String label;
    private String code;
    private DeliveryZone region;
    private CardDetails session;
    private boolean paid;
    private Product primary;

    private Restaurant secondary;

    private boolean active;

    private long timestamp;

    private String title;
    private String description;
    private boolean visible;
    private boolean enabled;
    private String note;
    private Boolean flag;
    private List<OrderCharge> items;


    public OrderDetails(Order2 store, Address3 cart, DeliveryZone region, TimeSlot schedule, Product destination,
                        int count, double latitude, double longitude, double radius, String code, boolean paid,
                        String label, Product primary, Restaurant secondary, String title, String description,
                        boolean visible, boolean enabled, List<OrderCharge> items, String tag, String footer) {
        this.store = store;
        this.cart = cart;
        this.schedule = schedule;
        this.destination = destination;
        this.count = count;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.label = label;
        this.region = region;
        this.code = code;
        // The paid argument goes into flag, which getFlag reads. The paid field is written only by
        // setPaid and is false until then.
        this.flag = paid;

        this.primary = primary;
        this.secondary = secondary;

        this.title = title;
        this.description = description;
        this.visible = visible;
        this.enabled = enabled;
        this.items = items;
        this.tag = tag;
        this.footer = footer;
    }

    /*
     * The order under the names the checkout uses, on the constructor's fields: the delivery
     * address in cart, the restaurant in secondary, the special instructions in title, the
     * charges in items and the card in session.
     */

    public Address3 getAddress() {
        return cart;
    }

    public Restaurant getRestaurant() {
        return secondary;
    }

    public String getInstructions() {
        return title;
    }

    public List<OrderCharge> getPayments() {
        return items;
    }

    public CardDetails getCard() {
        return session;
    }

    public Order2 getStore() {
        return store;
    }

    public Address3 getCart() {
        return cart;
    }

    public TimeSlot getSchedule() { return schedule; }

    public Product getDestination() {
        return destination;
    }

    public int getCount() { return count; }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public String getLabel() {
        return label;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCode() {
        return code;
    }

    public DeliveryZone getRegion() {
        return region;
    }

    /**
     * The cached Cart from the last build. It is not rebuilt when the store's seats or lines
     * change later; only a different primaryOnly triggers a rebuild.
     */
    private Cart snapshot;
    /**
     * The primaryOnly value the cached snapshot was built with.
     */
    private boolean snapshotPrimaryOnly;


    /**
     * The snapshot is built once and then cached. It is rebuilt when a call passes a different
     * primaryOnly than the one the cached snapshot was built with.
     */
    public Cart getSnapshot(boolean primaryOnly) {
        // Calls with true, true, false build, reuse, then rebuild.
        if (snapshot == null || snapshotPrimaryOnly != primaryOnly) {
            snapshot = buildSnapshot(primaryOnly);
            // Recorded after the build, so if buildSnapshot throws, the previous snapshot and its
            // flag stay as they were.
            snapshotPrimaryOnly = primaryOnly;
        }

        return snapshot;
    }


    public Boolean getFlag() {
        return flag;
    }


    private Cart buildSnapshot(boolean primaryOnly) {
        Cart cart = new Cart();

        // With no store the Cart comes back empty.
        if (store != null) {
            // The primary seat goes in first, so its entries come before those of the other seats.
            addItemsTo(store.getPrimarySeat(), cart);

            // With primaryOnly the other seats are left out.
            if (primaryOnly) {
                return cart;
            }

            // Adds every seat in the store's seat map after the primary seat.
            for (UserAccount user : store.getSeats().values()) {
                addItemsTo(user, cart);
            }
        }

        return cart;
    }

    private void addItemsTo(UserAccount user, Cart cart) {
        // Adds the user before the user's lines. Each active line is then added together with that
        // user, so the Cart knows whose line it is.
        cart.addItem(user);

        for (OrderLine item : user.getActiveItems()) {
            cart.addItem(item, user);
        }
    }

    public CardDetails getSession() {
        return session;
    }

    public void setSession(CardDetails session) {
        this.session = session;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Product getPrimary() {
        return primary;
    }

    public Restaurant getSecondary() {
        return secondary;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setRegion(DeliveryZone region) {
        this.region = region;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<OrderCharge> getItems() {
        return items;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The version of the terms the diner accepted, held in tag.
     */
    public String getTermsVersion() {
        return tag;
    }

    public String getFooter() {
        return footer;
    }
}
