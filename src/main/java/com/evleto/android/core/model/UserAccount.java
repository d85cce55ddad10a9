/*
 * Represents one diner account with name fields, a cart of order lines keyed by integer, a list of
 * orders, an optional coupon and credit. Cart lines split into active (unlocked) and inactive
 * (locked) sets, and the quantity, subtotal and tax sums use these. Cart, order and coupon changes
 * clear cacheValid, and setCacheValid must set it again before isReadyToCheckout can return true.
 * Orders and the coupon are read from and written to JSON through the adapter classes.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.adapters.CouponJsonWriter;
import com.evleto.android.core.adapters.CouponListAdapter2;
import com.evleto.android.core.adapters.TransactionParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserAccount implements Labelled, Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String firstName;
    private String lastName;
    private String note = "";
    private String avatarId;

    private boolean blocked;
    private String token;
    private boolean pendingSync;
    private boolean currentUser;
    /**
     * Transient, so it is not serialized and is null after an account is read back; the copy
     * constructor does not carry it over either.
     */
    private transient Order2 claimedTable;
    private int level;

    private int lastSelectionId = -1;

    /**
     * Insertion order is kept, so the line lists follow the order in which lines were added;
     * removeCartItem uses a line's getQuantity value as its key.
     */
    private Map<Integer, OrderLine> cartItems = new LinkedHashMap<>();
    private boolean cacheValid;

    private List<Order3> orders;

    private Payment coupon;

    private double credit;

    private List<Adjustment> promotions;

    /**
     * First and last names start empty, so getName on a fresh account returns an empty string.
     */
    public UserAccount(String id) {
        this.id = id;

        this.firstName = "";
        this.lastName = "";

        this.currentUser = false;
    }

    /**
     * Maps the UserInfo fields to the account as follows: display name to id, code to first
     * name, description to last name, nickname to avatar.
     */
    public UserAccount(UserInfo u) {

        this.id = u.getDisplayName();
        this.firstName = u.getCode();
        this.lastName = u.getDescription();
        this.avatarId = u.getNickname();
        this.currentUser = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Joins the first and last names with one space; getName trims the result, so first name Ana
     * with an empty last name gives "Ana".
     */
    private String buildFullName() {

        return TextUtils.concat(firstName, " ", lastName).toString();
    }

    /**
     * The cast selects the String constructor; a bare null would match it, the UserInfo
     * constructor and the copy constructor alike, and would not compile.
     */
    public UserAccount() {
        this((String)null);
    }

    @Override
    public String getName() {
        return buildFullName().trim();
    }

    @Override
    public String getCode() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getDescription() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public boolean isCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(boolean currentUser) {
        this.currentUser = currentUser;
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public boolean isPendingSync() {
        return pendingSync;
    }

    /**
     * The table a code claim found this diner at.
     */
    public void setDirty(Order2 claimedTable) {
        this.claimedTable = claimedTable;
    }

    /**
     * The restaurant's second flags as the claim reported them.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Sums getCount over unlocked lines; lines with counts 2 and 3 give 5.
     */
    public int getActiveQuantity() {

        int q = 0;

        for (OrderLine orderLine : getActiveItems()) {
            q += orderLine.getCount();
        }

        return q;
    }

    public int getInactiveQuantity() {
        int q = 0;

        for (OrderLine selection : getInactiveItems()) {
            q += selection.getCount();
        }

        return q;
    }

    /**
     * Does nothing for null or for a line whose key is not in the cart; otherwise it clears the
     * line's tier link, removes the line and marks the cache invalid.
     */
    public void removeCartItem(OrderLine cartItem) {

        if (cartItem != null && cartItems.containsKey(cartItem.getQuantity())) {
            cartItem.setTier(null);
            cartItems.remove(cartItem.getQuantity());
            cacheValid = false;
        }
    }

    /**
     * Unlike removeCartItem, this leaves cacheValid unchanged.
     */
    public void clearCartItems() {
        cartItems.clear();
    }

    public void invalidateCache() {
        this.cacheValid = false;
    }

    public OrderLine getCartItem(int item) {
        return cartItems.get(item);
    }

    /**
     * A live view of the map's values, so later cart changes show through it.
     */
    public Collection<OrderLine>  getCartItemValues() {
        return cartItems.values();
    }

    /**
     * Returns a new list of all lines, locked or not, in cart order.
     */
    public List<OrderLine> getOrderLines() {
        return new ArrayList<>(cartItems.values());
    }

    /**
     * Builds a new list on each call, so callers can change it without touching the cart.
     */
    public List<OrderLine> getActiveItems() {

        List<OrderLine> items = new ArrayList<>();

        for (OrderLine item : cartItems.values()) {
            if (!item.isLocked()) {
                items.add(item);
            }
        }

        return items;
    }

    public List<OrderLine> getInactiveItems() {

        List<OrderLine> items = new ArrayList<>();

        for (OrderLine item : cartItems.values()) {
            if (item.isLocked()) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Indicates whether we can checkout the order.
     * This can be true only if the cache is valid
     * and a coupon is set.
     */
    public boolean isReadyToCheckout() {

        return isCacheValid() && hasCoupon();
    }

    /**
     * Returns the map itself, so changes made through it skip the cacheValid update that
     * removeCartItem performs.
     */
    public Map<Integer, OrderLine> getCartItems() {
        return cartItems;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCacheValid() {
        return cacheValid;
    }

    public void setCacheValid(boolean cacheValid) {
        this.cacheValid = cacheValid;
    }

    public int getLastSelectionId() {
        return lastSelectionId;
    }

    public void setLastSelectionId(int lastSelectionId) {
        this.lastSelectionId = lastSelectionId;
    }

    public boolean hasOrders() {
        return this.orders!=null && !this.orders.isEmpty();
    }

    public Payment getCoupon() {
        return coupon;
    }

    public boolean hasCoupon() {
        return coupon != null;
    }

    public void setCoupon(Payment coupon) {
        this.coupon = coupon;
    }

    /**
     * Empty or null text leaves the current coupon unchanged; otherwise the parsed result, cast to
     * Payment, replaces it.
     */
    public void parseCoupon(String serialized) {

        if (!TextUtils.isEmpty(serialized)) {

            TransactionParser couponAdapter = new TransactionParser();
            coupon = (Payment) couponAdapter.parseString(serialized);
        }
    }

    public String couponToJson() {

        PaymentJsonWriter couponWriter = new PaymentJsonWriter();
        return couponWriter.toJson(this.coupon);
    }

    public void setOrders(List<Order3> orders) {
        this.orders = orders;
    }

    public void resetOrders() {
        this.orders = new ArrayList<>();
    }

    /**
     * An existing order with the same id (ignoring case) and the same booking guest name is
     * removed first, so "A1" for guest g replaces "a1" for g. The new order gets this account's id
     * as its label and goes to the end of the list, and cacheValid is always cleared.
     */
    public void addOrder(Order3 order) {

        if (this.orders == null) {
            this.orders = new ArrayList<>();
        }

        boolean added = false;

        Order3 same = null;

        for (Order3 coupon1 : this.orders) {

            if (coupon1.getId().equalsIgnoreCase(order.getId())
                    && coupon1.getBooking().getGuestName().equals(order.getBooking().getGuestName())) {

                same = coupon1;
                break;

            }
        }

        if (same != null) {
            this.orders.remove(same);

        }

        order.setLabel(getId());
        this.orders.add(order);
        added = true;

        if (added) {
            cacheValid = false;
        }
    }

    /**
     * Matches on id alone, ignoring case, and removes only the first match; cacheValid is cleared
     * even when nothing matched or the list is null.
     */
    public void removeOrder(Order3 order) {

        Order3 current = null;

        if (this.orders != null) {
            for (Order3 order2 : this.orders) {
                if (order2.getId().equalsIgnoreCase(order.getId())) {
                    current = order2;
                    break;
                }
            }

            if (current != null) {
                this.orders.remove(current);
            }
        }

        cacheValid = false;
    }

    public List<Order3> getOrders() {
        return orders;
    }

    /**
     * Empty text keeps the current list; otherwise the adapter's result replaces it.
     */
    public void parseOrders(String serialized) {

        if (!TextUtils.isEmpty(serialized)) {

            CouponListAdapter2 adapter = new CouponListAdapter2();
            this.orders = (List<Order3>) adapter.parseString(serialized);
        }
    }

    /**
     * Returns null rather than an empty array when there are no orders.
     */
    public String ordersToJson() {

        if (this.orders != null && !this.orders.isEmpty()) {

            CouponJsonWriter writer = new CouponJsonWriter();
            return writer.toJson(this.orders);

        } else {
            return null;
        }
    }

    /**
     * Clears the coupon only when its non-null id equals the given coupon's id; the argument is
     * read only after the stored coupon passes those checks.
     */
    public void removeCoupon(Payment coupon) {

        if (this.coupon != null
                && this.coupon.getId() != null
                && this.coupon.getId().equals(coupon.getId())) {

            this.coupon = null;
            this.cacheValid = false;
        }
    }

    /**
     * Adds getTotalPrice times getCount for each unlocked line; a line priced 3.5 with a count of
     * 2 adds 7.0.
     */
    public double getSubtotal() {

        double subtotal = 0;

        for (OrderLine item : getActiveItems()) {
            subtotal += item.getTotalPrice() * item.getCount();
        }

        return subtotal;
    }

    /**
     * Adds the menu item's tax rate times the count for each unlocked line, without the price; a
     * rate of 0.2 with a count of 3 adds 0.6, and a line with no menu item adds nothing.
     */
    public double getTotalTax() {

        double subtotal = 0;

        for (OrderLine item : getActiveItems()) {

            final double rate = item.getMenuItem() != null
                    ? item.getMenuItem().getTaxRate()
                    : 0;

            subtotal += rate * item.getCount();
        }

        return subtotal;
    }

    public double getCredit() {
        return credit;
    }

    /**
     * Accounts are equal by id; an account with a null id equals only itself.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UserAccount)) {
            return false;
        }

        UserAccount that = (UserAccount) obj;

        return this.getId() != null && this.getId().equals(that.getId());
    }

    /**
     * Uses the id directly, so the id must be non-null; this keeps hashing consistent with equals.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    /**
     * Builds a new cart map holding a new OrderLine made from each line and linked to this account
     * through setTier, so the two carts can change independently. The orders and promotions lists
     * are new lists holding the same elements, and orders is copied only when non-empty. The
     * coupon object is shared, and the token, level and claimed table are not copied.
     */
    public UserAccount(UserAccount other) {
        super();

        this.id = other.id;
        this.firstName = other.firstName;
        this.lastName = other.lastName;
        this.avatarId = other.avatarId;
        this.currentUser = other.currentUser;
        this.pendingSync = other.pendingSync;

        this.blocked = other.blocked;

        this.lastSelectionId = other.lastSelectionId;

        this.cartItems = new LinkedHashMap<>(other.cartItems.size());

        for (int q : other.cartItems.keySet()) {

            OrderLine i = new OrderLine(other.cartItems.get(q));
            i.setTier(this);
            this.cartItems.put(q, i);
        }

        this.cacheValid = other.cacheValid;
        this.note = other.note;

        if (other.orders!=null && !other.orders.isEmpty()) {

            this.orders = new ArrayList<>(other.orders);
        }

        this.coupon = other.coupon;
        this.credit = other.credit;

        this.promotions = other.promotions!=null ? new ArrayList<>(other.promotions) : null;
    }

    /**
     * Multi-line text of the id, names, avatar, current-user flag and last selection id, with null
     * names shown as empty.
     */
    @Override
    public String toString() {
        return  "Id:" + id + "\n" +
        "FirstName:" + ((firstName == null) ? "" : firstName) + "\n" +
        "LastName:" + ((lastName == null) ? "" : lastName) + "\n" +
        "AvatarId:" + ((avatarId == null) ? "" : avatarId) + "\n" +
        "IsCurrentUser:" + currentUser + "\n" +
        "LastSelectionId:" + lastSelectionId + "\n";
    }
}
