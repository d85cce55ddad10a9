/*
 * Enumerates the app's analytics events, each with a human-readable label, and classifies every
 * event in two ways. isDeferrable marks four lifecycle and call events as not deferrable, and
 * getLevel sorts events into the three Analytics.Level tiers. Both methods decide by an explicit
 * case list and fall back to a default after the switch. A newly added constant is therefore
 * deferrable and LEVEL_2 until it is listed in a case.
 */
package com.evleto.android.core.utils.analytics;

/**
 * AnalyticsEvent - analytics events
 */

public enum AnalyticsEvent {
    FIRST_OPEN_APP("First Open App"),
    OPEN_APP("Open App"),
    CLOSE_APP("Close App"),
    OPEN_DIRECTORY("Open Directory"),
    OPEN_SETTINGS("Open Settings"),
    ADD_TO_ORDER("Add to Order"),
    REMOVE_FROM_ORDER("Remove from Order"),
    SHOW_RESTAURANT_LIST("Show Restaurant List"),
    VIEW_RESTAURANT("View Restaurant"),
    VIEW_MENU_CATEGORY("View Menu Category"),
    VIEW_MENU_ITEM("View Menu Item"),
    SELECT_ORDER_TYPE("Select Order Type"),
    CALL_RESTAURANT("Call Restaurant"),
    START_CHECKOUT("Start Checkout"),
    VIEW_INVITATION("View Invitation to Group Order"),
    ORDER_HISTORY_LIST("Order History List"),
    ORDER_HISTORY_DETAIL("Order History Detail"),
    CONFIRM_SELECTIONS("Confirm Selections"),
    CHECKOUT_SHOW_LOGIN("Checkout - Show Login"),
    CHECKOUT_AS_GUEST("Checkout - As Guest"),
    CHECKOUT_WILL_OPEN("Checkout - Will Open"),
    CHECKOUT_FIRST_TIME("Checkout - First Time"),
    CHECKOUT_CHOOSE_ADDRESS("Checkout - Choose Address"),
    CHECKOUT_ADDRESS_OUTSIDE("Checkout - Address Outside"),
    CHECKOUT_NOTIFICATION_METHOD("Checkout - Notification Method"),
    CHECKOUT_TRACKING_NOTIFICATION_METHOD("Checkout - Tracking Notification Method"),
    CHECKOUT_SUMMARY("Checkout - Summary"),
    CHECKOUT_THANK_YOU("Checkout - Thank You"),
    CHECKOUT_UNAVAILABLE_ITEMS("Checkout - Unavailable Items"),
    CHECKOUT_CONFIRM_LOCATION("Checkout - Confirm Location"),
    CHECKOUT_CONFIRM_PHONE_NUMBER("Checkout - Confirm Phone Number"),
    CHECKOUT_CONFIRM_TIME("Checkout - Confirm Time"),
    FAVOURITES_ADD("Favourites - Add"),
    FAVOURITES_REMOVE("Favourites - Remove"),
    SIGNUP("Signup"),
    LOGIN("Login"),
    LOGOUT("Logout"),
    VIEW_FULL_MAP("View Full Map"),
    TRANSLATION_STATUS_CHANGE("Translation Status Change"),
    VIEW_TRANSLATED_MENU("View Translated Menu"),
    CONFIRM_START_FLOW("Confirm Start Flow"),
    CONFIRM_AUTHENTICATION_SHOWN("Confirm Authentication Shown"),
    CONFIRM_AUTHENTICATION_LOGIN("Confirm Authentication Login"),
    CONFIRM_AUTHENTICATION_SIGNUP("Confirm Authentication Signup"),
    VIEW_COMING_SOON("View Coming Soon"),
    VIEW_LIMITED_ACCESS("View Limited Access"),
    SUGGEST_RESTAURANT_OPENED("Suggest Restaurant - Opened"),
    SUGGEST_RESTAURANT_THANK_YOU("Suggest Restaurant - Thank You"),
    NOTIFY_ME_OPENED("Notify Me - Opened"),
    NOTIFY_ME_THANK_YOU("Notify Me - Thank You"),
    ORDER_TRACKING_RECEIVED("Order Tracking - Notification Received"),
    STM_VIEW_DONATION_BUTTON("STM - View Donation Button"),
    STM_TAP_DONATION_BUTTON("STM - Tap Donation Button"),
    STM_SELECT_CAMPAIGN("STM - Select Campaign"),
    STM_ADD_DONATION("STM - Add Donation"),
    STM_REMOVE_DONATION("STM - Remove Donation"),
    STM_EDIT_DONATION("STM - Edit Donation"),
    STM_SEND_DONATION("STM - Send Donation"),
    STM_HISTORY_VIEW_DONATION("STM - History - View Donation"),
    STM_HISTORY_OPEN_LINK("STM - History - Open Link"),
    STM_SHOW_REMOVE_DIALOG("STM - Show Remove Dialog"),
    STM_SELECT_CASH("STM - Select Cash"),
    STM_SELECT_CASH_CANCEL("STM - Select Cash - Cancel"),
    STM_SELECT_CASH_REMOVE("STM - Select Cash - Remove"),
    STM_SELECT_CARD("STM - Select Card");

    /**
     * Display string passed to the constructor, e.g. CHECKOUT_SUMMARY carries "Checkout -
     * Summary"; it is set once and not reassigned in this enum.
     */
    private String label;

    AnalyticsEvent(String label) {
        this.label = label;
    }

    /**
     * Returns the label unchanged, which differs from the constant's own name, e.g. "Checkout -
     * Summary" rather than CHECKOUT_SUMMARY.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns false only for FIRST_OPEN_APP, OPEN_APP, CLOSE_APP and CALL_RESTAURANT. Any other
     * constant, including one added later without a case here, matches nothing in the switch and
     * reaches the true return.
     */
    public boolean isDeferrable() {
        switch (this) {
            case FIRST_OPEN_APP:
            case OPEN_APP:
            case CLOSE_APP:
            case CALL_RESTAURANT:
                return false;
        }

        return true;
    }

    /**
     * Maps each event to a level by case membership: the first group yields LEVEL_0, the second
     * LEVEL_1, and everything unlisted LEVEL_2. Trace: ADD_TO_ORDER gives LEVEL_0, while its
     * counterpart REMOVE_FROM_ORDER gives LEVEL_1; FAVOURITES_ADD and FAVOURITES_REMOVE split the
     * same way.
     */
    public Analytics.Level getLevel() {
        switch (this) {
            case FIRST_OPEN_APP:
            case OPEN_APP:
            case SELECT_ORDER_TYPE:
            case OPEN_DIRECTORY:
            case OPEN_SETTINGS:
            case VIEW_RESTAURANT:
            case SHOW_RESTAURANT_LIST:
            case VIEW_MENU_ITEM:
            case ADD_TO_ORDER:
            case START_CHECKOUT:
            case CONFIRM_SELECTIONS:
            case CONFIRM_START_FLOW:
            case CONFIRM_AUTHENTICATION_SHOWN:
            case CONFIRM_AUTHENTICATION_LOGIN:
            case CONFIRM_AUTHENTICATION_SIGNUP:
            case FAVOURITES_ADD:
            case VIEW_FULL_MAP:
            case TRANSLATION_STATUS_CHANGE:
            case SIGNUP:
            case LOGIN:
            case LOGOUT:
            case VIEW_COMING_SOON:
            case VIEW_LIMITED_ACCESS:
            case SUGGEST_RESTAURANT_OPENED:
            case SUGGEST_RESTAURANT_THANK_YOU:
            case NOTIFY_ME_OPENED:
            case NOTIFY_ME_THANK_YOU:
            case ORDER_TRACKING_RECEIVED:
            case STM_VIEW_DONATION_BUTTON:
            case STM_TAP_DONATION_BUTTON:
            case STM_SELECT_CAMPAIGN:
            case STM_ADD_DONATION:
            case STM_SELECT_CASH:
            case STM_SELECT_CARD:
            case STM_REMOVE_DONATION:
            case STM_EDIT_DONATION:
            case STM_SEND_DONATION:
            case STM_HISTORY_VIEW_DONATION:
            case STM_HISTORY_OPEN_LINK:
            case STM_SELECT_CASH_CANCEL:
            case STM_SELECT_CASH_REMOVE:
            case STM_SHOW_REMOVE_DIALOG:
                // All fourteen STM events land here, alongside the app-open, browsing, auth and
                // confirm-flow events.
                return Analytics.Level.LEVEL_0;

            // CALL_RESTAURANT is the only event in this group that isDeferrable also reports as
            // false.
            case CALL_RESTAURANT:
            case VIEW_MENU_CATEGORY:
            case REMOVE_FROM_ORDER:
            case FAVOURITES_REMOVE:
            case ORDER_HISTORY_LIST:
            case ORDER_HISTORY_DETAIL:
            case VIEW_TRANSLATED_MENU:
                return Analytics.Level.LEVEL_1;
        }

        // Reached by CLOSE_APP, VIEW_INVITATION and every CHECKOUT_ constant, none of which
        // appears above. START_CHECKOUT does not land here because it is listed under LEVEL_0.
        return Analytics.Level.LEVEL_2;
    }
}
