/*
 * Models one table order. A primary seat and a map of further seats each hold a UserAccount.
 * Totals, charges and adjustments are gathered by walking getAllSeats, which always puts the
 * primary first. distributeAmount spreads a payment across those seats using dues from
 * PriceFormatter and a per-instance seed for cent rounding. Feature switches sit as OrderFlag2
 * bits in the flags int, and copyOrder builds a copy in which every item points back to the new
 * order.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.utils.PriceFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Order2 {
    private String id;
    private String label;
    private Date createdAt;
    private Date closedAt;
    private Course course;
    /**
     * Keyed by the seat key that findSeatByName looks up first. A LinkedHashMap keeps the order in
     * which seats were added, and getAllSeats and the totals follow that order.
     */
    private Map<String,UserAccount> seats = new LinkedHashMap<>();
    /**
     * Kept apart from the seats map, and every lookup checks it first.
     */
    private UserAccount primarySeat;
    private TableRequest mainItem;
    private List<TableRequest> items;
    private boolean dirty = false;
    private OrderType discount;
    private boolean paid;
    private int covers;
    private int guests;
    private boolean flagged;
    private boolean seated;
    private long version;
    /**
     * A value of -1 means not yet chosen. distributeAmount replaces it once with a whole number
     * from 0 to 999, and later calls on the same instance reuse it.
     */
    private double randomSeed = -1.0;
    private String note;
    private double longitude;
    private double latitude;
    /**
     * Bit set of OrderFlag2 values, read and written through the flag accessors below.
     */
    private int flags;
    private String comment;

    /**
     * Returns null for null input. Dates are rebuilt from millis, so the copy does not share Date
     * objects with the source. Items and seats are wrapped in new TableRequest and UserAccount
     * objects. course, primarySeat and discount are kept as the same references. randomSeed is not
     * copied, so the copy picks its own seed.
     */
    public static Order2 copyOrder(Order2 order2) {
        Order2 copy = null;
        if (order2 != null) {
            copy = new Order2();

            copy.id = order2.getId();
            copy.label = order2.getLabel();
            copy.createdAt = new Date(order2.getCreatedAtMillis());
            if (order2.getClosedAt() != null)
                copy.closedAt = new Date(order2.getClosedAt().getTime());
            copy.course = order2.getCourse();
            // Each copied item is linked back to the copy through setTable, so that it does not
            // point at the source order.
            copy.mainItem = new TableRequest(order2.getMainItem());
            copy.mainItem.setTable(copy);
            if (order2.items != null) {
                copy.items = new ArrayList<>();
                for (TableRequest item : order2.items) {
                    TableRequest itemCopy = new TableRequest(item);
                    itemCopy.setTable(copy);
                    copy.items.add(itemCopy);
                }
            }

            // The copy's seats go into a HashMap, so their iteration order can differ from the
            // source's insertion order.
            copy.seats = new HashMap<>();
            for (String name : order2.seats.keySet()) {
                copy.seats.put(name, new UserAccount(order2.seats.get(name)));
            }
            // The primary seat is kept as the same object here, unlike the other seats, which are
            // rebuilt.
            copy.primarySeat = order2.primarySeat;

            copy.dirty = order2.dirty;
            copy.guests = order2.guests;
            copy.paid = order2.paid;
            copy.covers = order2.covers;
            copy.flagged = order2.flagged;
            copy.discount = order2.discount;
            copy.seated = order2.seated;
            copy.version = order2.version;
            copy.note = order2.note;
            copy.latitude = order2.latitude;
            copy.longitude = order2.longitude;
            copy.flags = order2.flags;
            copy.comment = order2.comment;
        }
        return copy;
    }

    public Order2() {
        createdAt = new Date();
    }

    public Map<String,UserAccount> getSeats() {
        return this.seats;
    }

    public UserAccount getPrimarySeat() {
        return this.primarySeat;
    }

    /**
     * Runs the clash check against the new primary. Its own id is excluded in the first block, so
     * in effect it is compared with the other seats.
     */
    public void setPrimarySeat(UserAccount seat) {
        this.primarySeat = seat;
        resolveNameClash(seat);
    }

    public UserAccount findSeat(UserAccount seat) {
        // A null seat gives a null id, which findSeatById answers with null.
        return findSeatById( seat != null ? seat.getId() : null);
    }


    public UserAccount findSeatById(String id) {
        UserAccount result = null;
        if (id != null) {
            // The primary seat's id must be non-null, since equals is called on it.
            if (this.primarySeat != null && this.primarySeat.getId().equals(id))
                result = this.primarySeat;
            else {
                for (UserAccount seat : seats.values()) {
                    if (seat.getId() != null && seat.getId().equals(id)) {
                        result = seat;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public UserAccount findSeatByName(String seatKey) {
        UserAccount result = null;
        // The key is compared first with the primary's id. It is then used as a map key, and
        // finally compared with each seat's token, with the first match winning.
        if (this.primarySeat != null && this.primarySeat.getId().equals(seatKey))
            result = this.primarySeat;
        else {
            result = seats.get(seatKey);
            if (result == null) {
                for (UserAccount seat : seats.values()) {
                    if (seat.getToken() != null && seat.getToken().equals(seatKey)) {
                        result = seat;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * For the primary and then each other seat that has a different id but the same code as
     * account: if both descriptions are present and are not both non-empty with the same first
     * letter (ignoring case), both are blocked. Otherwise both are marked for sync. For example,
     * "Anna" and "alex" give pending sync, while "Anna" and "Ben" give blocked. account's code and
     * each seat's id must be non-null.
     */
    public void resolveNameClash(UserAccount account) {
        if (this.primarySeat != null && !this.primarySeat.getId().equals(account.getId()) && account.getCode().equals(this.primarySeat.getCode())) {
            // differing first letters (or an empty description) block both seats
            if (account.getDescription() != null && this.primarySeat.getDescription() != null &&
                    !(account.getDescription().length() > 0 && this.primarySeat.getDescription().length() > 0 &&
                            Character.toUpperCase(account.getDescription().charAt(0)) == Character.toUpperCase(this.primarySeat.getDescription().charAt(0)))) {
                // An account already marked for sync, for example by the primary check just above,
                // is never blocked here. The order of the two passes therefore matters.
                if (!account.isPendingSync())
                    account.setBlocked(true);
                this.primarySeat.setBlocked(true);
                this.primarySeat.setPendingSync(false);
            } else {
                // This branch is also taken when either description is null.
                account.setPendingSync(true);
                this.primarySeat.setPendingSync(true);
            }
        }
        // Runs for every seat even after a primary clash, so one account can be marked against
        // several seats.
        for (UserAccount seat : seats.values()) {
            if (!seat.getId().equals(account.getId()) && account.getCode().equals(seat.getCode())) {
                if (account.getDescription() != null && seat.getDescription() != null &&
                        !(account.getDescription().length() > 0 && seat.getDescription().length() > 0 &&
                                Character.toUpperCase(account.getDescription().charAt(0)) == Character.toUpperCase(seat.getDescription().charAt(0)))) {
                    if (!account.isPendingSync())
                        account.setBlocked(true);
                    seat.setBlocked(true);
                    seat.setPendingSync(false);
                } else {
                    account.setPendingSync(true);
                    seat.setPendingSync(true);
                }
            }
        }
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public List<TableRequest> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    /**
     * The list is built fresh on every call, with the primary first when present.
     */
    public List<UserAccount> getAllSeats() {
        List<UserAccount> all = new ArrayList<>();
        if (primarySeat != null)
            all.add(primarySeat);
        for (UserAccount seat : seats.values())
            all.add(seat);
        return all;
    }

    /**
     * Sum of count times total price over the active items of all seats
     */
    public double getTotal() {
        double total = 0;

        for (UserAccount account : getAllSeats()) {
            for (OrderLine line : account.getActiveItems()) {
                // The count multiplies the line's total price, so a line with count 2 and a total
                // of 4.50 adds 9.00.
                total += (line.getCount() * line.getTotalPrice());
            }
        }

        return total;
    }

    /**
     * True as soon as any seat has at least one active item, whatever its price.
     */
    public boolean hasCharges() {
        boolean hasCharges = false;

        for (UserAccount account : getAllSeats()) {
            if (!account.getActiveItems().isEmpty()) {
                hasCharges = true;
                break;
            }
        }

        return hasCharges;
    }

    /**
     * Sum of count times menu item price over the active items of all seats
     */
    public double getTotalCost() {
        double cost = 0;

        for (UserAccount account : getAllSeats()) {
            for (OrderLine line : account.getActiveItems()) {
                // Lines without a menu item are skipped and so add no cost.
                if (line.getMenuItem() != null)
                    cost += (line.getCount() * line.getMenuItem().getPrice());
            }
        }

        return cost;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Expects epoch milliseconds as decimal text. Non-numeric text throws NumberFormatException,
     * and null leaves the current date unchanged.
     */
    public void setCreatedAtText(String createdAt) {
        if (createdAt != null) {
            this.createdAt = new Date(Long.parseLong(createdAt));
        }
    }

    public String getCreatedAtText() {
        // Gives "" when there is no date, so it can be passed back into setCreatedAtText only if
        // the text is not empty.
        return createdAt != null ? String.valueOf(createdAt.getTime()) : "";
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAtMillis() {
        // Requires a non-null createdAt; the constructor sets one, but setCreatedAt(null) would
        // make this throw.
        return this.createdAt.getTime();
    }

    public Course getCourse() {
        return course;
    }

    public void setCourse(Course course) {
        this.course = course;
    }

    public TableRequest getMainItem() {
        return mainItem;
    }

    public void setMainItem(TableRequest mainItem) {
        // mainItem must be non-null, because the back-link is set on it at once.
        this.mainItem = mainItem;
        mainItem.setTable(this);
    }

    public int getCovers() {
        return covers;
    }

    public void setCovers(int covers) {
        this.covers = covers;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public OrderType getDiscount() {
        return discount;
    }

    public void setDiscount(OrderType discount) {
        this.discount = discount;
    }

    /**
     * The order type of the table, which the server sends as "orderType".
     */
    public OrderType getOrderType() {
        // Reads the same field as getDiscount.
        return discount;
    }

    /**
     * Who sits at the table, as the session stores it.
     */
    public TableInfo getTableInfo() {
        // The count passed includes the primary seat.
        return new TableInfo(getAllSeats().size());
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    /**
     * Matches on transaction id, checking the main item first and then the items in list order.
     * Returns null when nothing matches.
     */
    public TableRequest findItem(String itemKey) {
        TableRequest found = null;
        if (mainItem != null && mainItem.getTransactionId() != null && mainItem.getTransactionId().equals(itemKey)) {
            found = mainItem;
        } else if (items != null) {
            for (TableRequest tableRequest : items) {
                if (tableRequest.getTransactionId() != null && tableRequest.getTransactionId().equals(itemKey)) {
                    found = tableRequest;
                    break;
                }
            }
        }
        return found;
    }

    public void setSeated(boolean seated) {
        this.seated = seated;
    }

    /**
     * Determine whether the order is seated
     */
    public boolean isSeated() {
        // More than one seat counts as seated even when the flag is false, for example a primary
        // plus one named seat.
        return this.seated || this.getAllSeats().size() > 1;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Collect all adjustments across accounts
     */
    public List<Order3> collectAdjustments() {
        List<Order3> adjustments = new ArrayList<>();

        // The primary's orders come first, then each seat's in map order. Seats with null or empty
        // order lists are skipped.
        for (UserAccount account : this.getAllSeats()) {
            if (account.getOrders() != null && !account.getOrders().isEmpty()) {
                adjustments.addAll(account.getOrders());
            }
        }

        return adjustments;
    }

    /**
     * Distribute amount across accounts in proportion to account dues
     */
    public void distributeAmount(double amount) {
        List<UserAccount> accounts = this.getAllSeats();

        if (randomSeed < 0) {
            // Chosen only once, so repeated calls on one order start the cent rounding at the same
            // seat.
            randomSeed = Math.floor(Math.random() * 1000);
        }

        // A zero amount clears every credit and skips the proportional split.
        if (amount == 0) {
            for (UserAccount account : accounts) {
                account.setCredit(0.0);
            }
        } else {
            // This bill total, from PriceFormatter, is the denominator for every seat's share.
            double orderTotal = PriceFormatter.computeBillTotal(this, false);

            if (accounts.size() == 1) {
                // A single seat takes the whole amount with no rounding pass.
                accounts.get(0).setCredit(amount);
            } else {
                double remaining = amount;
                boolean anyCredited = false;

                for (UserAccount account : accounts) {
                    double due = PriceFormatter.computeItemDue(account, this);
                    // For example, an amount of 10 with a bill total of 12 and dues of 6 and 4
                    // gives shares of 5 and 3.333..., which leaves about 1.67 in remaining.
                    double share = amount * (due / orderTotal);
                    if (share > 0) {
                        account.setCredit(share);
                        remaining -= share;
                        anyCredited = true;
                    } else {
                        // A seat whose share is zero or less gets zero credit and takes no part in
                        // the cent pass.
                        account.setCredit(0.0);
                    }
                }

                if (anyCredited) {
                    // take out the cents
                    double cents = remaining > 0 ? .01 : -.01;
                    // The cast applies to randomSeed before the modulo, so a seed of 7 with 3
                    // seats starts at index 1.
                    int startingSeat = (int) randomSeed % accounts.size();
                    UserAccount account;
                    // Walks the seats round-robin, one cent at a time, until less than one cent
                    // remains. In the example above that takes roughly 166 steps, shared out
                    // between the two credited seats.
                    while (remaining <= -0.01 || remaining >= 0.01) {
                        if (startingSeat >= accounts.size()) {
                            startingSeat = 0;
                        }
                        account = accounts.get(startingSeat);
                        // Seats left at zero credit are passed over, so cents only go to seats
                        // that already received a share.
                        if (account.getCredit() != 0) {
                            account.setCredit(account.getCredit() + cents);
                            remaining -= cents;
                        }
                        startingSeat++;
                    }
                }
            }
        }
    }

    public String getNote() {
        return note;
    }

    public void setNote(String orderNote) {
        this.note = orderNote;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public Address3 getGeoPoint() {
        Address3 result = null;
        // Returns null unless both coordinates are strictly greater than zero.
        if (latitude > 0 && longitude > 0) {
            result = new Address3();
            result.setAccuracy(latitude);
            result.setAltitude(longitude);
        }
        return result;
    }

    public boolean isRequireCardPayments() {
        return OrderFlag2.REQUIRE_CARD_PAYMENTS.hasFlag(flags);
    }

    public void setRequireCardPayments(boolean cardRequired) {
        // Sets or clears only this bit: flags 0x21 become 0x25 when set, and go back to 0x21 when
        // cleared, leaving the other bits untouched.
        if (cardRequired) {
            flags |= OrderFlag2.REQUIRE_CARD_PAYMENTS.getBit();
        } else {
            flags &= ~OrderFlag2.REQUIRE_CARD_PAYMENTS.getBit();
        }
    }

    public boolean isOrganizerTreating() {
        return OrderFlag2.ORGANIZER_IS_TREATING.hasFlag(flags);
    }

    public void setOrganizerTreating(boolean organizerTreating) {
        if (organizerTreating) {
            flags |= OrderFlag2.ORGANIZER_IS_TREATING.getBit();
        } else {
            flags &= ~OrderFlag2.ORGANIZER_IS_TREATING.getBit();
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isExpressLunchBeta() {
        // Read-only here, with no setter for this bit in this class.
        return OrderFlag2.EXPRESS_LUNCH_BETA.hasFlag(flags);
    }
}
