/*
 * Mutable holder for the choices made during checkout, plus the two fee amounts. Each setter
 * stores its argument exactly as given, with no checks, so null strings and negative amounts pass
 * straight through. The one computed answer, requiresDelivery, combines the fulfillment status
 * with the express and contactless flags.
 */
package com.evleto.android.core.ui.cart;

import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.ui.checkout.CheckoutActivity;

public class CartCheckoutState {

    private Address3 cart;
    private String deliveryNote;
    private DeliveryZone deliveryAddress;
    private CheckoutActivity.AddressStatus fulfillment;
    /**
     * Starts at 0 until setTip is called.
     */
    private double tip = 0;
    private String couponCode;
    private boolean express;
    private boolean contactless;

    /**
     * Both fees start at 0 and change only through their setters; nothing in this class adds them
     * up or adds the tip to them.
     */
    private double serviceFee = 0, deliveryFee = 0;

    public Address3 getCart() {
        return cart;
    }

    public void setCart(Address3 cart) {
        this.cart = cart;
    }

    public String getDeliveryNote() {
        return deliveryNote;
    }

    public void setDeliveryNote(String deliveryNote) {
        this.deliveryNote = deliveryNote;
    }

    public void setDeliveryAddress(DeliveryZone deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public DeliveryZone getDeliveryAddress() {
        return deliveryAddress;
    }

    /**
     * True unless fulfillment is exactly INSIDE with both flags off. For example, INSIDE with
     * express set gives true. A null fulfillment also gives true, because null is not INSIDE.
     */
    public boolean requiresDelivery() {
        return fulfillment != CheckoutActivity.AddressStatus.INSIDE || express || contactless;
    }

    public CheckoutActivity.AddressStatus getFulfillment() {
        return fulfillment;
    }

    public void setFulfillment(CheckoutActivity.AddressStatus fulfillment) {
        this.fulfillment = fulfillment;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public boolean isExpress() {
        return express;
    }

    public void setExpress(boolean express) {
        this.express = express;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public boolean isContactless() {
        return contactless;
    }

    public void setContactless(boolean contactless) {
        this.contactless = contactless;
    }
}
