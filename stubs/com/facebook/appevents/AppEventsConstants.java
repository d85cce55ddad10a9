// Stand-in for the Facebook SDK's app-event names (analytics; see AppEventsLogger): the names and
// parameter keys the app maps its tag configuration onto.
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * The SDK's own values carry an fb_ prefix (event names begin fb_mobile_), so these strings
     * differ from the ones it would record.
     */
    public static final String EVENT_NAME_ADDED_TO_CART = "added_to_cart";
    public static final String EVENT_NAME_VIEWED_CONTENT = "viewed_content";
    public static final String EVENT_NAME_PURCHASED = "purchased";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "initiated_checkout";

    public static final String EVENT_PARAM_CURRENCY = "currency";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "registration_method";
    public static final String EVENT_PARAM_CONTENT_TYPE = "content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "content_id";
    public static final String EVENT_PARAM_SEARCH_STRING = "search_string";
    public static final String EVENT_PARAM_SUCCESS = "success";
    public static final String EVENT_PARAM_MAX_RATING_VALUE = "max_rating_value";
    public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "payment_info_available";
    public static final String EVENT_PARAM_NUM_ITEMS = "num_items";
    public static final String EVENT_PARAM_LEVEL = "level";
    public static final String EVENT_PARAM_DESCRIPTION = "description";
    public static final String EVENT_PARAM_SOURCE_APPLICATION = "source_application";
    public static final String EVENT_PARAM_VALUE_YES = "1";
    public static final String EVENT_PARAM_VALUE_NO = "0";
}
