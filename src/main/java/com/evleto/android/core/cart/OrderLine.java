/*
 * A LineItem whose name and promotion type can fall back on a linked CartItem, while id, code and
 * amount are held directly.
 */
package com.evleto.android.core.cart;

import android.text.TextUtils;

/**
 * Line item whose name and type may come from a linked CartItem
 */
public class OrderLine implements LineItem {

    private String id;
    private String name;
    private String code;

    private CartItem item;
    private double amount;
    private double surcharge;
    private CartItem.PromotionType type;

    public OrderLine(){
    }

    /**
     * Its own non-empty name wins, then the linked item's name, then an empty string, so it never
     * returns null.
     */
    @Override
    public String getName() {
        if(!TextUtils.isEmpty(name)) {
            return name;
        }else if(item != null) {
            return item.getName();
        }else{
            return "";
        }
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    @Override
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * The order is the reverse of getName: a linked item's promotion overrides an explicitly set
     * type, and NA is the last resort. Null comes back only when a linked item's own promotion is
     * null.
     */
    @Override
    public CartItem.PromotionType getType(){
        if(item != null) {
            return item.getPromotion();
        }else if(type != null){
            return type;
        }else{
            return CartItem.PromotionType.NA;
        }
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    /**
     * Linking an item makes getType ignore setType and lets getName fall back on the item's name.
     */
    public void setItem(CartItem item) {
        this.item = item;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(CartItem.PromotionType type) {
        this.type = type;
    }
}
