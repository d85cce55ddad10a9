package com.evleto.android.core.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.cart.CartItem;
import com.evleto.android.core.cart.CartJsonWriter;
import com.evleto.android.core.image.ImageJsonWriter;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Restaurant extends Venue2 implements Hierarchical {

    private List<Product> products;
    private List<ItemImage> extras = new ArrayList<>();
    private List<Integer> optionIds = new ArrayList<>();

    private int labelColor;
    private String labelName;
    private String tagline;
    private int sequence;

    private String openTableUrl;
    private String website;
    private Branding branding;
    private Menu currentMenu;
    private Order2 currentTable;
    private Order2 currentTableCopy;
    private Order2 pendingTable;
    private String codeClaimed;
    private KeyValue phone;
    private int selectedIndex;
    private ContactInfo session;
    private Map<String, CartItem> dishes;
    private String note;
    private String message;
    private boolean closed;
    private boolean open;
    private int capacity;
    private int count;
    private long lastUpdated = -1L;
    private String restaurantId;
    private Venue venue;

    /**
     * The id is the session's phone value; reading it creates an empty session if none is set.
     */
    public String getId() {
        return ensureSession().getPhone();
    }

    /**
     * Sets the restaurant's own id (the server's "rId"); getId is the id of the chosen location.
     */
    public void setId(String restaurantId) {
        this.restaurantId = restaurantId;
    }

    /**
     * The restaurant's own id. A restaurant read from a claimed code has it in the name (the
     * claim parser puts "restId" there and the order request sends the name as "rId"), so the
     * name stands for it until an id is set.
     */
    public String getRestaurantId() {
        return restaurantId != null ? restaurantId : getName();
    }

    public String getPlaceId() {
        return getRestaurantId();
    }

    /**
     * The id of the chosen location, as getId.
     */
    public String getLocationId() {
        return getId();
    }

    public Currency getCurrency() {
        return getLocation();
    }

    public void setCurrency(Currency currency) {
        setLocation(currency);
    }

    /**
     * The capability bits (Venue2.VenueCapability).
     */
    public void setFlags(int flags) {
        setCapabilities(flags);
    }

    public int getFlags() {
        return getCapabilities();
    }

    /**
     * The feature bits (Venue2.VenueFeature).
     */
    public void setFlags1(int flags1) {
        setFeatures(flags1);
    }

    public int getFlags1() {
        return getFeatures();
    }

    /**
     * The first service the restaurant offers, in the order delivery, pickup, table, in person.
     */
    public OrderType getDefaultOrderType() {
        int flags = getCapabilities();
        if (VenueCapability.SERVICE_TYPE_DELIVERY.has(flags)) {
            return OrderType.DELIVERY;
        } else if (VenueCapability.SERVICE_TYPE_PICKUP.has(flags)) {
            return OrderType.PICKUP;
        } else if (VenueCapability.SERVICE_TYPE_TABLE.has(flags)) {
            return OrderType.AT_TABLE;
        } else if (VenueCapability.SERVICE_TYPE_IN_PERSON.has(flags)) {
            return OrderType.IN_PERSON;
        }
        return OrderType.UNDEFINED;
    }

    /**
     * The money that loyalty points are worth: the capacity holds the points that make one unit
     * of the currency; without it points are worth nothing.
     */
    public double discountFor(int points) {
        return capacity > 0 ? (double) points / capacity : 0;
    }

    public void setPendingTable(Order2 order) {
        pendingTable = order;
    }

    public Order2 getPendingTable() {
        return pendingTable;
    }

    /**
     * True only for two or more products; a null list counts as none.
     */
    public boolean hasMultipleProducts() {
        return getProducts() != null && getProducts().size() > 1;
    }

    /**
     * The service area the restaurant serves from (Misc/checkServiceArea), or null while none is
     * known.
     */
    public Venue getVenue() {
        return venue;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int value) {
        capacity = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public String getOpenTableUrl() {
        return openTableUrl;
    }

    public void setOpenTableUrl(String openTableUrl) {
        this.openTableUrl = openTableUrl;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    /**
     * The key and value the restaurant's stock is kept under, or null.
     */
    public KeyValue getCurrentBranding() {
        return phone;
    }

    public Menu getCurrentMenu() {
        return currentMenu;
    }

    public void setCurrentMenu(Menu currentMenu) {
        this.currentMenu = currentMenu;
    }

    public String getCodeClaimed() {
        return codeClaimed;
    }

    public void setCodeClaimed(String codeClaimed) {
        this.codeClaimed = codeClaimed;
        // Also writes the claimed code into the session as its name, creating the session if
        // needed.
        ensureSession().setName(codeClaimed);
    }

    public Order2 getCurrentTable() {
        return currentTable;
    }

    public void setCurrentTable(Order2 table) {
        this.currentTable = table;
    }

    /**
     * The diner of this device at the current table, or null without a table.
     */
    public UserAccount getPrimarySeat() {
        return currentTable != null ? currentTable.getPrimarySeat() : null;
    }

    public UserAccount findSeat(String dinerId) {
        return currentTable != null ? currentTable.findSeatById(dinerId) : null;
    }

    public Order2 getCurrentTableCopy() {
        return currentTableCopy;
    }

    /**
     * Snapshots the current table through Order2.copyOrder, so later edits to the current table
     * leave this copy as it was.
     */
    public void copyCurrentTable() {
        currentTableCopy = Order2.copyOrder(currentTable);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long l) {
        this.lastUpdated = l;
    }

    public Product getFirstProduct() {
        if (products != null && !products.isEmpty()) {
            return products.get(0);
        }
        return null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public Product getSelectedProduct() {
        // Matches the session's phone value (the claimed location id) against the products; with
        // no session this returns null without creating one.
        return session != null ? findProduct(session.getPhone()) : null;
    }

    /**
     * Returns the first product whose location id or name equals the argument, or null when none
     * match or the list is null or empty.
     */
    public Product findProduct(String name) {
        if (products != null && !products.isEmpty()) {
            for (Product product : products) {
                if (name != null && (name.equals(product.getId()) || name.equals(product.getName()))) {
                    return product;
                }
            }
        }
        return null;
    }

    // Falls back to the first product when no code matches
    public Product findProductByKey(String code) {
        if (products != null && !products.isEmpty()) {
            Product firstProduct = null;
            for (Product product : products) {
                // Stops at the first match, so duplicate codes resolve to the earliest product.
                if (product.getCode().equals(code)) {
                    firstProduct = product;
                    break;
                }
            }

            if (firstProduct == null) {
                firstProduct = products.get(0);
            }

            return firstProduct;
        }
        return null;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Restaurant capabilities OR'd with those of the product selected through the session.
     */
    public int getCombinedFlags() {
        int flags = getCapabilities();

        // With no session there is no selected product, and only the restaurant's bits are given.
        Product product = session != null ? findProduct(session.getPhone()) : null;
        if (product != null) {
            flags |= product.getCapabilities();
        }

        return flags;
    }

    public ContactInfo getSession() {
        return ensureSession();
    }

    public void setSession(ContactInfo session) {
        this.session = session;
    }

    private ContactInfo ensureSession() {
        if (session == null) {
            session = new ContactInfo();
        }
        return session;
    }

    public void setDishes(Map<String, CartItem> dishes) {
        this.dishes = dishes;
    }

    public CartItem getDish(String key) {
        if (dishes != null) {
            return dishes.get(key);
        }
        return null;
    }

    public String getDishesJson() {
        // A null map gives an empty string rather than an empty JSON array.
        return dishes == null ? "" : new CartJsonWriter().toJson(dishes.values());
    }

    public String getExtrasJson() {
        // An empty list gives an empty string rather than an empty JSON array.
        return extras.isEmpty() ? "" : new ImageJsonWriter().toJson(extras);
    }

    public String getOptionIdsText() {
        if (optionIds != null && !optionIds.isEmpty()) {
            // Ids are joined with ";" to match what parseOptionIds splits on, e.g. [3, 7] becomes
            // "3;7".
            return TextUtils.join(";", optionIds);
        }
        return "";
    }

    public String getLabel() {
        // "_" marks a missing name, and parseLabel skips it when reading back.
        String name = TextUtils.isEmpty(labelName) ? "_" : labelName;
        if (labelColor != 0) {
            // The color is appended only when set; a color value of 0 is written as the bare name.
            return TextUtils.concat(name, ";", ArrayHelper.formatColor(labelColor)).toString();
        } else {
            return name;
        }
    }

    @Override
    public String toString() {
        // The field labels here do not follow the getter names; for example "id" shows getName()
        // and "currency" shows getLocation().
        return "{id: " + getName() +
                ", name: " + getDescription() +
                ", phone: " + phone +
                ", currency: " + getLocation() +
                ", openTableUrl: " + openTableUrl +
                ", meta: " + branding +
                ", currentMenu: " + currentMenu +
                ", currentTable: " + currentTable +
                ", codeClaimed: " + codeClaimed +
                "}";
    }

    public void setClosed(boolean b) {
        closed = b;
    }

    public List<ItemImage> getExtras() {
        return extras;
    }

    public void setExtras(List<ItemImage> extras) {
        this.extras = extras;
    }

    @Override
    public ItemImage randomExtra() {
        if (extras.isEmpty()) {
            // With no extras this returns a new blank image rather than null.
            return new ItemImage();
        }

        // Random range grows by a power of ten for every ten extras
        double lbound = Math.pow(10, (extras.size() / 10 + 1));
        int x = (int) (Math.random() * lbound);
        // The modulo keeps the index in range; with 3 extras and x below 10, index 0 gets 4 of the
        // 10 values.
        return extras.get(x % extras.size());
    }

    public ItemImage featureImageUrl(boolean finalPicture, String itemId) {
        if (!TextUtils.isEmpty(itemId)) {
            // For these two names only, and only with a restaurant selected, the file name ends in
            // a "final" suffix.
            if (getName().equals("14817") || getName().equals("re2j8")) {
                if (CoreManager.getInstance().hasRestaurantSelected()) {
                    String suffix = finalPicture ? "-final-delivery.jpg" : "-final.jpg";
                    return new ItemImage(null, TextUtils.concat(getName(), "-feature-", itemId, suffix).toString());
                }
            }
            // Builds "<name>-feature-<itemId>.jpg".
            return new ItemImage(null, TextUtils.concat(getName(), "-feature-", itemId, ".jpg").toString());
        }
        // An empty itemId falls back to a random extra image.
        return randomExtra();
    }

    public void parseOptionIds(String value) {
        // Each part must be an integer; an empty or non-numeric part makes parseInt throw, and the
        // list has already been reset by then.
        String[] values = value.split("\\;");
        optionIds = new ArrayList<>();
        for (String v : values) {
            optionIds.add(Integer.parseInt(v));
        }
    }

    public List<String> getProductNames(CuisineCatalog cuisines) {
        List<String> names = new ArrayList<>();
        if (cuisines != null && optionIds != null) {
            for (Integer id : optionIds) {
                // Ids with no matching cuisine are skipped, so the result can be shorter than
                // optionIds.
                Cuisine cuisine = cuisines.getCuisine(id);
                if (cuisine != null) {
                    names.add(cuisine.getName());
                }
            }
        }
        return names;
    }

    public void parseLabel(String value) {
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split("\\;");
            // A leading "_" leaves any earlier labelName in place.
            if (values.length > 0 && !"_".equals(values[0])) {
                labelName = values[0];
            }
            if (values.length > 1) {
                // A "#" prefix is added when missing, because Color.parseColor needs it; an
                // invalid color throws.
                if (values[1].indexOf("#") <= -1) {
                    values[1] = TextUtils.concat("#", values[1]).toString();
                }
                labelColor = Color.parseColor(values[1]);
            }
        }
    }

    public int getLabelColor() {
        return labelColor;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
        // Each product takes on the restaurant's capability and feature bits by OR, so bits are
        // added and never cleared.
        if (products != null) {
            for (OrderSettings s : products) {
                s.setCapabilities(s.getCapabilities() | getCapabilities());
                s.setFeatures(s.getFeatures() | getFeatures());
            }
        }
    }

    public List<Product> getProducts() {
        return products;
    }

    public boolean hasUnfinishedProduct() {
        boolean unfinished = false;
        // Throws if the product list is null.
        for (OrderSettings s : products) {
            if (!s.isOrderingSupported()) {
                unfinished = true;
                break;
            }
        }
        return unfinished;
    }

    public Product findProductFor(Address2 address, OrderType orderType) {
        // Returns the first product that supports the order type and has a zone containing the
        // address; a null product list throws.
        for (Product product : getProducts()) {
            if (product.isAvailableFor(orderType)) {
                DeliveryZone portion = DeliveryZone.findZone(product.getPortions(), address.getLatitude(), address.getLongitude());
                if (portion != null) {
                    return product;
                }
            }
        }

        return null;
    }

    public double getOccupancy(int step) {
        // A step of 0 or below gives 0; with a capacity of 0 and a positive step the result is
        // infinite.
        return step > 0 ? (double) step / (double) capacity : 0.0;
    }

    /**
     * Tells the order history screens that an order of this restaurant changed, and gives the
     * restaurant the session has open when it is this one (same id), else null.
     */
    public Restaurant refresh() {
        CoreManager.getInstance().getSession().getSignalBus().fire(EventType.ORDER_HISTORY_CHANGED);
        return openCopy();
    }

    /**
     * An order of this restaurant was checked out: the open copy's published data (its stocks
     * with it) is loaded in full on its next fetch.
     */
    public void checkout() {
        Restaurant open = openCopy();
        if (open != null) {
            open.setLastUpdated(-1L);
        }
    }

    private Restaurant openCopy() {
        Restaurant open = CoreManager.getInstance().getSession().getPrimaryOrder();
        return open != null && getId() != null && getId().equals(open.getId()) ? open : null;
    }
}
