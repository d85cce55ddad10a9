package com.evleto.android.core.model;

public class PaymentCard {
}
