/*
 * Lists ten analytics tracking categories, each holding a display label assigned once by the
 * constructor; ITEM, for example, carries "Menu Item" rather than its own name.
 */
package com.evleto.android.core.utils.analytics;

/**
 * EventCategory - analytics tracking categories
 */

public enum EventCategory {
    RESTAURANT("Restaurant"),
    ITEM("Menu Item"),
    ITEM_CATEGORY("Menu Category"),
    ORDER("Order"),
    ORDER_TYPE("Order Type"),
    CALL("Call"),
    AUTH("Auth"),
    OPEN_DIRECTORY("Open Directory"),
    CUSTOM("Custom"),
    LIMITATIONS("Limitations")
    ;

    private String label;

    EventCategory(String label) {
        this.label = label;
    }
}
