/*
 * Holds one order line: a deferred reference to the ordered menu item, quantity, count, note,
 * selected and locked flags, and the chosen options per modifier group, kept in insertion order
 * and keyed by ItemRef. Selections enter through addSelectionFor, which seeds preselected options,
 * or addSelection, which merges into an existing entry for the same ref. getTotalPrice resolves
 * the item and prices the line in two passes over the selections: the first fixes the size and any
 * up-sale price calculator, the second adds each other group's price through
 * computeSelectionPrice. hasSameSelections compares two lines by group id and chosen options,
 * regardless of map order.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.ref.DeferredRef;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ref.ResourceResolver;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderLine implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean selected;
    private Integer quantity;
    private UserAccount tier;
    /**
     * getMenuItem and both pricing methods call resolve() on every use.
     */
    private DeferredRef lineItem;
    /**
     * Null until the first addSelection; holds one Selection per modifier group ref.
     */
    private Map<ItemRef, Selection> selections;
    private boolean locked;
    /**
     * Starts empty rather than null.
     */
    private String note = "";
    /**
     * getCount reads any value below 1 as 1.
     */
    private int count;

    public OrderLine() {
    }

    /**
     * selected is not copied, so the copy starts unselected. tier and lineItem are shared with the
     * original, while each Selection is rebuilt through its copy constructor into a new map, so
     * adding or replacing entries in the copy leaves the original's map alone.
     */
    public OrderLine(OrderLine other) {
        this.quantity = other.quantity;
        this.tier = other.tier;
        this.lineItem = other.lineItem;
        this.selections = new LinkedHashMap<ItemRef, Selection>();
        this.locked = other.locked;
        this.note = other.note;
        this.count = other.count;

        if (other.getSelections() != null) {
            for (ItemRef ref : other.getSelections().keySet()) {
                this.selections.put(ref, new Selection(other.getSelections().get(ref)));
            }
        }
    }

    /**
     * Only the item reference is set; quantity and selections stay null until set or added.
     */
    public OrderLine(MenuItem2 item, ResourceResolver resolver) {
        this.lineItem = new DeferredRef(item, resolver);
    }

    public Integer getQuantity() {
        return quantity;
    }

    public UserAccount getTier() {
        return tier;
    }

    public DeferredRef getLineItem() {
        return lineItem;
    }

    public MenuItem2 getMenuItem() {
        return lineItem.resolve();
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setTier(UserAccount tier) {
        this.tier = tier;
    }

    public void setLineItem(DeferredRef lineItem) {
        this.lineItem = lineItem;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasSelections() {
        return selections != null && !selections.isEmpty();
    }

    public void addSelectionFor(ItemRef itemRef) {
        // Does nothing when a selection for this ref already exists, so existing choices are not
        // reset; otherwise the new Selection starts with every choice the item marks preselected.
        if (!hasSelections() || (hasSelections() && !selections.containsKey(itemRef))) {
            Selection temp = new Selection(itemRef);
            if (itemRef != null && itemRef.getItem() != null) {
                for (MenuOption option : itemRef.getItem().getChoices()) {
                    if (option.isPreselected()) {
                        temp.addSelection(option.getId());
                    }
                }
            }
            addSelection(temp);
        }
    }

    public void addSelection(Selection selection) {
        if (selections == null) {
            selections = new LinkedHashMap<ItemRef, Selection>();
        }

        // An existing entry for the same ref keeps its object and takes the incoming choice list;
        // a new ref gets a fresh Selection with the choices copied in, so the caller's Selection
        // object is not the one stored.
        Selection ref = selections.get(selection.getRef());
        if (ref != null) {
            ref.setSelections(selection.getSelections());
        } else {
            Selection copy = new Selection(selection.getRef());
            if (selection.hasSelections()) {
                copy.addAllSelections(selection.getSelections());
            }
            selections.put(selection.getRef(), copy);
        }
    }

    public Map<ItemRef, Selection> getSelections() {
        return selections;
    }

    public int getCount() {
        // Clamps and stores: a count of 0 or -2 becomes 1 and stays 1 afterwards.
        if (count < 1) {
            count = 1;
        }
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getTotalPrice() {
        double price = 0;

        // When the item does not resolve, the total stays 0.
        MenuItem2 item = lineItem.resolve();
        if (item != null) {
            price = item.getBasePrice();
        }

        if (item != null && selections != null) {
            int size = 0;
            boolean hasSize = false;
            AmountCache priceCalculator = null;
            Integer upSale = null;

            // find price
            for (Selection selection : selections.values()) {
                if (selection.getSelections() != null && selection.hasSelections()) {
                    // Only the first SIZE group with a choice counts: its first choice sets the
                    // size index later passed to every option price, and that choice's price
                    // replaces the base price instead of adding to it.
                    if (!hasSize && selection.getRef().getItem() != null && selection.getRef().getStatus() == ModifierGroup.OptionType.SIZE) {
                        int choiceId = selection.getSelections().get(0);
                        size = selection.indexOfChoice(choiceId);
                        MenuOption sub = selection.getChoice(choiceId);
                        price = sub.computePrice(0);
                        hasSize = true;
                    }

                    if (selection.getRef().getItem() != null) {
                        // An up-sale group supplies the calculator used for overrides and its
                        // first chosen id; if several groups are up-sale, the last one iterated
                        // wins.
                        if (selection.getRef().getStatus() == ModifierGroup.OptionType.UP_SALE) {
                            priceCalculator = selection.getRef().getItem().getPriceCalculator();
                            upSale = selection.getSelections().get(0);
                        }
                    }
                }
            }

            for (Selection selection : selections.values()) {
                // SIZE groups are skipped because their price was applied above, and NA groups are
                // not priced; every other group with a resolved item, up-sale groups included,
                // adds its own total.
                if (selection.getRef().getItem() != null && selection.getRef().getStatus() != ModifierGroup.OptionType.SIZE && selection.getRef().getStatus() != ModifierGroup.OptionType.NA) {
                    price += computeSelectionPrice(selection, size, priceCalculator, upSale);
                }
            }
        }

        return price;
    }

    /**
     * Walks the group's chosen ids in order: NONE options add nothing, a FIXED option replaces the
     * running total unless the line's item is flat priced, and any other type adds. Choices
     * pricing 0.50 then 1.00 give 1.50, but if the 1.00 choice were FIXED on an item that is not
     * flat priced, the total would be 1.00.
     */
    private double computeSelectionPrice(Selection selection, int size, AmountCache priceCalculator, Integer upSale) {
        double price = 0;

        MenuItem2 item = lineItem.resolve();
        for (Integer selectionId : selection.getSelections()) {
            MenuOption sub = selection.getChoice(selectionId);
            // Ids that do not resolve to a choice are skipped.
            if (sub != null) {
                if (sub.getType() != MenuOption.OptionType.NONE) {
                    if (sub.getType() == MenuOption.OptionType.FIXED && !item.isFlatPriced()) {
                        price = sub.computePrice(size);
                    } else {
                        price += sub.computePrice(size);
                    }
                }

                // check for price override
                if (priceCalculator != null) {
                    // The override is looked up by group id, up-sale choice and option id and
                    // applied after the option's own price; a missing or NONE override leaves the
                    // total as it was.
                    MenuOption resolved = priceCalculator.findPrice(
                            selection.getRef().getId(),
                            upSale,
                            sub.getId()
                    );
                    if (resolved != null && resolved.getType() != MenuOption.OptionType.NONE) {
                        if (resolved.getType() == MenuOption.OptionType.FIXED) {
                            price = resolved.computePrice(size);
                        } else {
                            price += resolved.computePrice(size);
                        }
                    }
                }
            }
        }

        return price;
    }

    /**
     * Two lines with no selections match, and if only one has any they differ. Otherwise the group
     * counts must agree and every group in the other line needs a group here with the same ref id
     * whose sameSelection holds, so map order does not matter.
     */
    public boolean hasSameSelections(OrderLine lineItem) {
        boolean same = hasSelections() && lineItem.hasSelections();
        if (!lineItem.hasSelections() && !hasSelections()) {
            return true;
        } else if (!same) {
            return false;
        } else {
            Collection<Selection> lhsList = lineItem.getSelections().values();
            Collection<Selection> rhsList = selections.values();
            if (lhsList.size() != rhsList.size()) {
                return false;
            }

            for (Selection lhs : lhsList) {
                boolean found = false;
                for (Selection rhs : rhsList) {
                    if (rhs.getRef().getId().equals(lhs.getRef().getId())) {
                        found = lhs.sameSelection(rhs);
                        if (found) {
                            break;
                        }
                    }
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        }
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (!(other instanceof OrderLine)) {
            return false;
        }

        OrderLine otherUserAccount = (OrderLine) other;
        return getQuantity() != null && getQuantity().equals(otherUserAccount.getQuantity());
    }

    @Override
    public int hashCode() {
        return quantity != null ? quantity.hashCode() : 0;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
