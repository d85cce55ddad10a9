package com.evleto.android.core.model.cart;

public class DiscountOffer {
}
