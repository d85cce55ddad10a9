/*
 * Models one menu entry filled from server fields through setters, with getters deriving what the
 * menu and cart use. The flags value is one bit set, read through ItemFlag and
 * Venue2.VenueCapability, and isAvailableFor combines it with the allowed list. Names and
 * descriptions are looked up by getKey in a DisplayContext, falling back to the text as sent.
 * Currency, section and translator are transient, so after Java deserialization they are null and
 * the item falls back to its own short name, its untranslated text and no section.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.ref.ItemRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the menu: a dish or drink (ENTRY) or a wine (WINE, see ExtendedSettings). It holds
 * its price, pack fee, picture, flags and the references to its option groups; it is a leaf of
 * the menu tree under its section.
 */
public class MenuItem2 implements MenuNode, Named, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Format for the translation key of an item's description: the item key is placed before
     * "#desc".
     */
    public static String keyFormat = "%s#desc";

    public enum EntryType {
        ENTRY(1), WINE(2);

        private int code;

        EntryType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes give null: the entry has no known type.
         */
        public static EntryType fromCode(int code) {
            // A linear search over the constants; callers must handle null for any code other than
            // 1 and 2.
            for (EntryType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Bits of the "flags" value. The service type bits are those of Venue2.VenueCapability: an
     * item with none of them is served for every order type.
     */
    public enum ItemFlag {
        FEATURED(1),
        CALL_TO_BUY(1 << 1),
        PRICE_HIDDEN(1 << 2),
        IMAGE_STRETCHED(1 << 6),
        FLAT_PRICED(1 << 7),
        OPTION_STOCK(1 << 8),
        UNAVAILABLE(1 << 9);

        private int bit;

        ItemFlag(int bit) {
            this.bit = bit;
        }

        /**
         * True when this flag's bit is set, whatever other bits are set; flags 3 holds both
         * FEATURED and CALL_TO_BUY.
         */
        public boolean has(int flags) {
            return (flags & bit) != 0;
        }
    }

    /**
     * The union of the three service-type bits; isAvailableFor uses it to tell whether the item
     * names any service type at all.
     */
    private static final int SERVICE_TYPES = Venue2.VenueCapability.SERVICE_TYPE_DELIVERY.getValue()
            | Venue2.VenueCapability.SERVICE_TYPE_PICKUP.getValue()
            | Venue2.VenueCapability.SERVICE_TYPE_TABLE.getValue();

    private transient Named currency;
    private String currencyShortName;
    private String id;
    private String key;
    private String sku;
    private String baseId;
    private String fbId;
    private String name;
    private String description;
    private EntryType entryType = EntryType.ENTRY;
    private double price;
    /**
     * Upper end of a price range; it equals price for a single price, which keeps hasPriceRange
     * false.
     */
    private double maxPrice;
    private double packFee;
    private boolean packFeeIncluded;
    private int flags;
    private String imageSize;
    private String image;
    private boolean specialInstructions;
    /**
     * Both lists start empty, so they are never null unless a caller passes null to a setter that
     * keeps it.
     */
    private List<String> discountCodes = new ArrayList<>();
    private List<ItemRef> itemRefs = new ArrayList<>();
    private List<String> allowedTypes;
    private boolean fromFallback;
    private transient MenuSection section;
    private transient DisplayContext translator;

    /**
     * The currency gives the short name shown with prices until one is set on the item.
     */
    public MenuItem2(Named currency) {
        this.currency = currency;
    }

    /**
     * Copies every field of the source, so an entry read as one kind can become another.
     */
    public MenuItem2(MenuItem2 source) {
        this.currency = source.currency;
        this.currencyShortName = source.currencyShortName;
        this.id = source.id;
        this.key = source.key;
        this.sku = source.sku;
        this.baseId = source.baseId;
        this.fbId = source.fbId;
        this.name = source.name;
        this.description = source.description;
        this.entryType = source.entryType;
        this.price = source.price;
        this.maxPrice = source.maxPrice;
        this.packFee = source.packFee;
        this.packFeeIncluded = source.packFeeIncluded;
        this.flags = source.flags;
        this.imageSize = source.imageSize;
        this.image = source.image;
        this.specialInstructions = source.specialInstructions;
        // These two lists are new, so adding to the copy leaves the source alone; the ItemRef
        // objects, the allowedTypes list, section and translator stay shared with the source.
        this.discountCodes = new ArrayList<>(source.discountCodes);
        this.itemRefs = new ArrayList<>(source.itemRefs);
        this.allowedTypes = source.allowedTypes;
        this.fromFallback = source.fromFallback;
        this.section = source.section;
        this.translator = source.translator;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The key of the item in the menu; the id stands for it until one is set.
     */
    public String getKey() {
        return key != null ? key : id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The code stock entries are kept under: the SKU, else the base id.
     */
    public String getCode() {
        // TextUtils.isEmpty treats null and "" alike, so an empty SKU also falls back to baseId,
        // which may itself be null.
        return !TextUtils.isEmpty(sku) ? sku : baseId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setBaseId(String baseId) {
        this.baseId = baseId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The name in the given translation, else the localized name.
     */
    public String getName(DisplayContext context) {
        // A null context, or one with no text for the key, falls through to the item's own
        // translator and then to the plain name; the key is the id when no key is set.
        if (context != null && !TextUtils.isEmpty(context.translate(getKey()))) {
            return context.translate(getKey());
        }
        return getLocalizedName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalizedName() {
        if (translator != null && !TextUtils.isEmpty(translator.translate(getKey()))) {
            return translator.translate(getKey());
        }
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocalizedDescription() {
        // With key "k1" the lookup key is "k1#desc"; with no translation the description as sent
        // is returned.
        String descKey = String.format(keyFormat, getKey());
        if (translator != null && !TextUtils.isEmpty(translator.translate(descKey))) {
            return translator.translate(descKey);
        }
        return description;
    }

    public void applyTranslator(DisplayContext translator) {
        this.translator = translator;
    }

    public void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    /**
     * Reads "12.50", or a range "9.50-14.00" for items whose price depends on their options.
     * A text that is not a price leaves the price at 0.
     */
    public void setPrice(String value) {
        // Both are reset first, so an empty or unreadable text never leaves an older price behind.
        price = 0;
        maxPrice = 0;
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            // The search starts at index 1 so a leading minus is a sign, not a range: "-3" gives
            // price -3, while "9.50-14.00" splits at index 4 into 9.5 and 14.0.
            int dash = value.indexOf('-', 1);
            if (dash > 0) {
                price = Double.parseDouble(value.substring(0, dash).trim());
                maxPrice = Double.parseDouble(value.substring(dash + 1).trim());
            } else {
                price = Double.parseDouble(value.trim());
                // A single price is its own maximum, so hasPriceRange stays false.
                maxPrice = price;
            }
        } catch (NumberFormatException e) {
            // This also undoes a minimum already read when only the maximum fails: "9.50-x" ends
            // with both at 0.
            price = 0;
            maxPrice = 0;
        }
    }

    /**
     * The price before any option is chosen.
     */
    public double getBasePrice() {
        return price;
    }

    /**
     * This, getBasePrice, getMinPrice and getSalePrice all give the lower end of the range;
     * maxPrice is read only by hasPriceRange.
     */
    public double getPrice() {
        return price;
    }

    public boolean hasPriceRange() {
        return maxPrice > price;
    }

    public double getMinPrice() {
        return price;
    }

    public double getSalePrice() {
        return price;
    }

    /**
     * The cost added per unit in the cart's totals: the pack fee, as {@link #getSurcharge()}.
     */
    public double getCost() {
        return getSurcharge();
    }

    /**
     * The tax is part of the price, so no separate tax is charged for an item.
     */
    public double getTaxRate() {
        return 0;
    }

    /**
     * The pack fee; included is true when the price already holds it.
     */
    public void setPackFee(double fee, boolean included) {
        this.packFee = fee;
        this.packFeeIncluded = included;
    }

    /**
     * The pack fee charged on top of the price, per unit.
     */
    public double getSurcharge() {
        // Example: a fee of 0.50 not included adds 0.50 per unit; the same fee included adds 0.
        return packFeeIncluded ? 0 : packFee;
    }

    public double getExtraPrice() {
        return getSurcharge();
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isFeatured() {
        return ItemFlag.FEATURED.has(flags);
    }

    /**
     * The item is ordered by phone, not through the cart.
     */
    public boolean isCallToBuy() {
        return ItemFlag.CALL_TO_BUY.has(flags);
    }

    public boolean isPriceHidden() {
        return ItemFlag.PRICE_HIDDEN.has(flags);
    }

    public boolean isImageStretched() {
        return ItemFlag.IMAGE_STRETCHED.has(flags);
    }

    /**
     * A flat priced item keeps its price whatever FIXED options are chosen.
     */
    public boolean isFlatPriced() {
        return ItemFlag.FLAT_PRICED.has(flags);
    }

    /**
     * Stock is kept for the item's options too.
     */
    public boolean hasOptionStock() {
        return ItemFlag.OPTION_STOCK.has(flags);
    }

    public boolean isAvailable() {
        return !ItemFlag.UNAVAILABLE.has(flags);
    }

    /**
     * The codes the item must carry (its SKU or base id) to stay on a restricted menu; null or
     * empty means no restriction.
     */
    public void setAllowedTypes(List<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    /**
     * Whether the item is served for the order type and passes the allowed list.
     */
    public boolean isAvailableFor(OrderType type) {
        // The checks run in this order: the UNAVAILABLE flag, then the allowed list, then the
        // service bits; an earlier failing check decides the result.
        if (!isAvailable()) {
            return false;
        }
        // The item passes when either its SKU or its base id is listed; a null or empty list lets
        // every item through.
        if (allowedTypes != null && !allowedTypes.isEmpty()
                && !allowedTypes.contains(sku) && !allowedTypes.contains(baseId)) {
            return false;
        }
        // With no service bit set, or no order type given, the item counts as served for every
        // type.
        if ((flags & SERVICE_TYPES) == 0 || type == null) {
            return true;
        }
        // Example: flags holding only the delivery bit give true for DELIVERY and false for PICKUP
        // and AT_TABLE; any other order type is allowed.
        switch (type) {
            case DELIVERY:
                return Venue2.VenueCapability.SERVICE_TYPE_DELIVERY.has(flags);
            case PICKUP:
                return Venue2.VenueCapability.SERVICE_TYPE_PICKUP.has(flags);
            case AT_TABLE:
                return Venue2.VenueCapability.SERVICE_TYPE_TABLE.has(flags);
            default:
                return true;
        }
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageUrl() {
        return image;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(image);
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Width and height of the picture, from "WxH"; {0, 0} when unknown.
     */
    public int[] getImageSize() {
        int[] size = new int[]{0, 0};
        if (!TextUtils.isEmpty(imageSize)) {
            // Lowercasing lets "640X480" read as 640 by 480; text such as "640x" splits into one
            // piece and leaves {0, 0}.
            String[] parts = imageSize.toLowerCase().split("x");
            if (parts.length == 2) {
                try {
                    size[0] = Integer.parseInt(parts[0].trim());
                    size[1] = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    // A part that is not a whole number resets both values, so a half-read size is
                    // never returned.
                    size = new int[]{0, 0};
                }
            }
        }
        return size;
    }

    public void setSpInstr(boolean specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    public void setDiscountCodes(List<String> discountCodes) {
        // Null becomes an empty list; a given list is kept, not copied.
        this.discountCodes = discountCodes != null ? discountCodes : new ArrayList<String>();
    }

    public void addOption(ItemRef ref) {
        // Duplicates are found through the refs' equals, so a ref already present is not added
        // twice.
        if (ref != null && !itemRefs.contains(ref)) {
            itemRefs.add(ref);
        }
    }

    public List<ItemRef> getItemRefs() {
        return itemRefs;
    }

    /**
     * The option group of this item with the given key, or null.
     */
    public ModifierGroup findModifierGroup(String groupKey) {
        if (groupKey != null) {
            // The first ref whose id equals the key wins, and the group returned is that ref's
            // getItem.
            for (ItemRef ref : itemRefs) {
                if (groupKey.equals(ref.getId())) {
                    return ref.getItem();
                }
            }
        }
        return null;
    }

    public void setCurrencyShortName(String currencyShortName) {
        this.currencyShortName = currencyShortName;
    }

    public String getCurrencyShortName() {
        // Only a null short name falls back to the currency's name; an empty string set on the
        // item is returned as is.
        if (currencyShortName == null && currency != null) {
            return currency.getName();
        }
        return currencyShortName;
    }

    /**
     * Marks an item found through the fallback lookup rather than in the current menu.
     */
    public void setFromFallback(boolean fromFallback) {
        this.fromFallback = fromFallback;
    }

    public void setSection(MenuSection section) {
        this.section = section;
    }

    /**
     * The section holding the item; with skipHidden, the nearest section above it that is shown.
     */
    public MenuSection getSection(boolean skipHidden) {
        MenuSection current = section;
        // The climb goes past hidden sections only while the parent is itself a MenuSection; a
        // hidden section with no section above it is returned as is.
        while (skipHidden && current != null && current.isHidden() && current.getParent() instanceof MenuSection) {
            current = (MenuSection) current.getParent();
        }
        return current;
    }

    public MenuSection getParentSection(boolean skipHidden) {
        return getSection(skipHidden);
    }

    /**
     * The top section (category) the item is filed under.
     */
    public MenuSection getCategory(boolean skipHidden) {
        MenuSection current = getSection(skipHidden);
        // Climbs to the highest section; with skipHidden it stops below the first hidden parent
        // rather than returning it.
        while (current != null && current.getParent() instanceof MenuSection) {
            MenuSection parent = (MenuSection) current.getParent();
            if (skipHidden && parent.isHidden()) {
                break;
            }
            current = parent;
        }
        return current;
    }

    @Override
    public MenuNode getParent() {
        return section;
    }

    @Override
    public List<? extends MenuNode> getChildren() {
        // A leaf, so there are no children, given as null rather than an empty list.
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public String getTitle() {
        return getLocalizedName();
    }

    @Override
    public ItemImage getImage() {
        // A new ItemImage is built on every call from the id and the image URL.
        return new ItemImage(id, image);
    }
}
