/*
 * A plain LineItem holding id, code, name, amount and type exactly as set, with no fallbacks;
 * CartController.getMergedItems builds these to sum offers that share a name.
 */
package com.evleto.android.core.cart;

public class SimpleLineItem implements LineItem {

    private String id;
    private String code;
    private String name;
    private double amount;
    private CartItem.PromotionType type;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    /**
     * Returns null when no type was set, unlike OrderLine, which falls back to NA.
     */
    @Override
    public CartItem.PromotionType getType() {
        return type;
    }

    public void setType(CartItem.PromotionType type) {
        this.type = type;
    }
}
