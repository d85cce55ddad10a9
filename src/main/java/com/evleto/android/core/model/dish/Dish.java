package com.evleto.android.core.model.dish;

public class Dish {
}
