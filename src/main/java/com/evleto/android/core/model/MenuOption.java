/*
 * Models one option with a price per item size: computePrice maps a size index onto the price list
 * through the offset, and the option type decides how the result counts. The owning ModifierGroup
 * supplies the key and the preselection rule, and TranslationResolver supplies the shown name. The
 * group is transient, so after Java deserialization it is null: getKey then gives null,
 * isPreselected false, and resolveText the name as sent.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.format.TranslationResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a ModifierGroup (a size, a side, an extra...). It holds one price per size of the
 * item; the price list starts at the size index given by the offset.
 */
public class MenuOption implements Serializable {

    /**
     * How the option's price counts: ADD is added to the item's price, FIXED replaces it, NONE
     * leaves the price as it is.
     */
    public enum OptionType {
        ADD(0),
        FIXED(1),
        NONE(2);

        private int code;

        OptionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Unknown codes fall back to NONE, so an option of an unknown kind never changes a price.
         */
        public static OptionType fromCode(int code) {
            for (OptionType t : values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            return NONE;
        }
    }

    /**
     * How the price is shown: ADD with a "+" in front, FIXED as a price of its own.
     */
    public enum PriceType {
        ADD, FIXED
    }

    private final transient ModifierGroup group;
    /**
     * Stays -1 until setId; isPreselected looks this id up in the group.
     */
    private int id = -1;
    private String name;
    private String entryKey;
    private OptionType type = OptionType.ADD;
    private int offset;
    private List<String> prices = new ArrayList<>();

    public MenuOption(ModifierGroup group) {
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The key of the group this option belongs to.
     */
    public String getKey() {
        return group != null ? group.getKey() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public OptionType getType() {
        return type;
    }

    public void setType(OptionType type) {
        this.type = type;
    }

    public PriceType getPriceType() {
        // NONE is shown as ADD; only FIXED gets PriceType.FIXED.
        return type == OptionType.FIXED ? PriceType.FIXED : PriceType.ADD;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPrices(List<String> prices) {
        this.prices = prices != null ? prices : new ArrayList<String>();
    }

    /**
     * Price of this option for the item's size index. Sizes before the offset cost nothing; sizes
     * past the end of the list take the last price. Prices that are not numbers count as 0.
     */
    public double computePrice(int size) {
        // Example: offset 1 and prices ["0.50", "1.00"] give 0 for size 0, 0.50 for size 1, 1.00
        // for size 2, and 1.00 for size 5, which is clamped to the last entry.
        int index = size - offset;
        if (prices.isEmpty() || index < 0) {
            return 0;
        }
        String value = prices.get(Math.min(index, prices.size() - 1));
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public double getPrice(int size) {
        return computePrice(size);
    }

    public double priceFor(int size) {
        return computePrice(size);
    }

    /**
     * The first size of a size group is chosen until the guest picks another one.
     */
    public boolean isPreselected() {
        // The option must be the first choice of its group, as the group's indexOfChoice reports
        // it for this id.
        return group != null && group.getType() == ModifierGroup.OptionType.SIZE
                && group.indexOfChoice(id) == 0;
    }

    /**
     * The translated name in the given context (or the default one), else the name as sent.
     */
    public String resolveText(DisplayContext ctx) {
        if (group != null) {
            String translated = TranslationResolver.getInstance().resolveOptionName(group, this, ctx);
            // An empty translation counts as none and falls back to the name.
            if (!TextUtils.isEmpty(translated)) {
                return translated;
            }
        }
        return getName();
    }
}
