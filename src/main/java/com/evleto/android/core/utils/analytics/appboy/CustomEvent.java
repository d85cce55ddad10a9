/*
 * Names fifteen custom events, each mapped to an event name string stored in the name field; these
 * are the values AppboyHelper.logEvent accepts. All names start with "app_" except the two
 * social-login events.
 */
package com.evleto.android.core.utils.analytics.appboy;

/**
 * CustomEvent - custom event names
 */

public enum CustomEvent {
    SEARCH_CITY("app_search_city"),
    SEARCH_COUNTRY("app_search_country"),
    RESTAURANT_OPENED("app_restaurant_opened"),
    MENU_OPENED("app_menu_category_opened"),
    MENU_ITEM_OPENED("app_dish_opened"),
    ADD_TO_CART("app_add_to_basket"),
    ORDER("app_order"),
    START_SIGNUP("app_start_registration"),
    FINISH_SIGNUP("app_finish_registration"),
    START_SOCIAL_LOGIN("start_social_login"),
    FINISH_SOCIAL_LOGIN("finish_social_login"),
    VOUCHER_FAILED("app_voucher_failed"),
    VOUCHER_REDEEMED("app_voucher_redeemed"),
    GUEST_CHECKOUT("app_guest_checkout"),
    REAL_ACQUISITION("app_real_acquisition");

    private String name;

    CustomEvent(String name) {
        this.name = name;
    }
}
