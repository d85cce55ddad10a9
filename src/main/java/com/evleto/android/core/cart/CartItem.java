package com.evleto.android.core.cart;

/**
 * Item with an id, name, version and promotion type
 */
public class CartItem {

    private String id; // Id of this item
    private String name; // Name of this item
    private int version; // Version of the item
    /**
     * Null until set, and CartJsonWriter dereferences it, so set a promotion before writing.
     */
    private PromotionType promotion;

    public CartItem(){
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PromotionType getPromotion() {
        return promotion;
    }

    public void setPromotion(PromotionType promotion) {
        this.promotion = promotion;
    }

    /**
     * Wire codes are not contiguous, so lookups go through fromValue rather than ordinal().
     */
    public static enum PromotionType {
        NA(-1), // Fallback for unknown values
        M_N_X(0),
        FREE_DELIVERY(6); // Free delivery

        private int value;
        PromotionType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; any code not listed, including a negative other than -1,
         * maps to NA instead of throwing.
         */
        public static PromotionType fromValue(int v) {
            PromotionType[] types = values();
            for(PromotionType t: types) {
                if(t.getValue() == v)
                    return t;
            }
            return NA;
        }
    }
}
