/*
 * Defines the keys for custom user attributes, one string per constant, which
 * AppboyHelper.logUserAttribute and setUserAttribute accept as their key argument. The constants
 * fall into groups: identity and status, last viewed restaurant and menu item, abandoned cart
 * item, last order details, order counts and times of day, and language. Every key begins with
 * "app_", so a new key should follow that pattern to stay consistent.
 */
package com.evleto.android.core.utils.analytics.appboy;

/**
 * UserAttribute - keys for custom user attributes
 */

public enum UserAttribute {
    USER_ID("app_boy_user_id"),
    USER_REGISTRATION("app_user_registration"),
    PRE_USER("app_pre_appboy_user"),
    DELIVERY_ADDRESS("app_user_delivery_address"),
    LAST_ZIPCODE("app_last_zipcode"),
    LAST_CITY("app_last_city"),
    LAST_RESTAURANT_ID("app_last_viewed_restaurant_id"),
    LAST_RESTAURANT_NAME("app_last_viewed_restaurant_name"),
    LAST_RESTAURANT_CATEGORY("app_last_viewed_restaurant_category"),
    LAST_RESTAURANT_CUISINES("app_last_viewed_restaurant_cuisines"),
    LAST_MENU_ITEM_ID("app_last_viewed_product_id"),
    LAST_MENU_ITEM_NAME("app_last_viewed_product_name"),
    ABANDONED_MENU_ITEM_ID("app_abandoned_cart_product_id"),
    ABANDONED_MENU_ITEM_NAME("app_abandoned_cart_product_name"),
    USER_STATUS("app_user_status"),
    LAST_ORDERED_CITY("app_last_ordered_city"),
    LAST_ORDERED_RESTAURANT("app_last_ordered_restaurant"),
    LAST_ORDERED_RESTAURANT_ID("app_last_ordered_restaurant_id"),
    LAST_ORDERED_RESTAURANT_CUISINE("app_last_ordered_cuisine"),
    LAST_ORDERED_RESTAURANT_ZIPCODE("app_last_ordered_zipcode"),
    LAST_ORDERED_DELIVERY_ADDRESS("app_last_ordered_delivery_address"),
    USER_RATING("app_user_rating"),
    NUMBER_OF_ORDERS("app_number_of_orders"),
    LAST_ORDER_DATE("app_last_order_date"),
    LAST_START_CHECKOUT("app_last_proceed_checkout_date"),
    ORDER_BREAKFAST("app_timeorder_breakfast"),
    ORDER_LUNCH("app_timeorder_lunch"),
    ORDER_DINNER("app_timeorder_dinner"),
    USER_LANGUAGE("app_user_language_identifier");

    /**
     * Holds the key verbatim; e.g. LAST_MENU_ITEM_ID stores "app_last_viewed_product_id".
     */
    private String key;

    UserAttribute(String key) {
        this.key = key;
    }
}
