/*
 * Turns a Tag Manager custom tag call into a Facebook App Events entry, logging the raw map first
 * when debug logs are enabled. Every map entry other than value and event_name becomes a Bundle
 * parameter under the key getEventParam returns. The event name goes through getEventName. The
 * event is logged with a numeric value only when the map holds a value key, through a new
 * AppEventsLogger for the application on each call.
 */
package com.evleto.android.core.utils.analytics.gtm;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tagmanager.CustomTagProvider;
import com.evleto.android.core.CoreManager;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@Keep
public class FacebookConversionProvider implements CustomTagProvider {
    private static final String TAG = "FacebookConv";
    /**
     * Literal names a tag configuration may send. getEventName and getEventParam replace each one
     * with the matching AppEventsConstants value.
     */
    private static final String INITIATED_CHECKOUT = "EVENT_NAME_INITIATED_CHECKOUT";
    private static final String PURCHASED = "EVENT_NAME_PURCHASED";
    private static final String VIEWED_CONTENT = "EVENT_NAME_VIEWED_CONTENT";
    private static final String ADDED_TO_CART = "EVENT_NAME_ADDED_TO_CART";
    private static final String CURRENCY = "EVENT_PARAM_CURRENCY";
    private static final String REGISTRATION_METHOD = "EVENT_PARAM_REGISTRATION_METHOD";
    private static final String CONTENT_TYPE = "EVENT_PARAM_CONTENT_TYPE";
    private static final String CONTENT_ID = "EVENT_PARAM_CONTENT_ID";
    private static final String SEARCH_STRING = "EVENT_PARAM_SEARCH_STRING";
    private static final String SUCCESS = "EVENT_PARAM_SUCCESS";
    private static final String MAX_RATING_VALUE = "EVENT_PARAM_MAX_RATING_VALUE";
    private static final String PAYMENT_INFO_AVAILABLE = "EVENT_PARAM_PAYMENT_INFO_AVAILABLE";
    private static final String NUM_ITEMS = "EVENT_PARAM_NUM_ITEMS";
    private static final String LEVEL = "EVENT_PARAM_LEVEL";
    private static final String DESCRIPTION = "EVENT_PARAM_DESCRIPTION";
    private static final String SOURCE_APPLICATION = "EVENT_PARAM_SOURCE_APPLICATION";
    private static final String VALUE_YES = "EVENT_PARAM_VALUE_YES";
    private static final String VALUE_NO = "EVENT_PARAM_VALUE_NO";
    /**
     * Reserved map keys: they choose the event name and numeric value and are never copied into
     * the event parameters.
     */
    private static final String VALUE_KEY = "value";
    private static final String EVENT_NAME_KEY = "event_name";
    @Override
    public void execute(Map<String, Object> parameters) {

        if (CoreManager.isDebugLogsEnabled()) {
            Log.e(TAG, parameters.toString());
        }
        //track user event
        Bundle eventParams = new Bundle();
        Set<String> keys = parameters.keySet();
        for (String key : keys) {
            if (!VALUE_KEY.equals(key) && !EVENT_NAME_KEY.equals(key)) {
                // Each remaining value is cast to Serializable before being stored. A value of
                // another type throws ClassCastException, and then no event is logged. A key such
                // as EVENT_PARAM_CURRENCY is renamed, while other keys keep their own name.
                eventParams.putSerializable(getEventParam(key), (Serializable) parameters.get(key));
            }
        }
        // The value is parsed from its string form, falling back to 0 on any failure. "12.5" logs
        // 12.5, while "abc" or a null value, which becomes "null", logs 0 but is still sent as a
        // valued event.
        if (parameters.containsKey(VALUE_KEY)) {
            double value = 0;
            try {
                value = Double.valueOf(String.valueOf(parameters.get(VALUE_KEY)));
            } catch (Exception ignored) {

            }
            AppEventsLogger.newLogger(CoreManager.getInstance().getApplication())
                    .logEvent(getEventName(String.valueOf(parameters.get(EVENT_NAME_KEY))), value, eventParams);
        } else {
            AppEventsLogger.newLogger(CoreManager.getInstance().getApplication())
                    .logEvent(getEventName(String.valueOf(parameters.get(EVENT_NAME_KEY))), eventParams);

        }
    }

    /**
     * Only the four names above are translated. Anything else, including the SDK constant values
     * themselves, passes through as given.
     */
    private String getEventName(String name) {
        String result;
        if (ADDED_TO_CART.equals(name)) {
            result = AppEventsConstants.EVENT_NAME_ADDED_TO_CART;
        } else if (VIEWED_CONTENT.equals(name)) {
            result = AppEventsConstants.EVENT_NAME_VIEWED_CONTENT;
        } else if (PURCHASED.equals(name)) {
            result = AppEventsConstants.EVENT_NAME_PURCHASED;
        } else if (INITIATED_CHECKOUT.equals(name)) {
            result = AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT;
        } else {
            result = name;
        }
        return result;
    }

    /**
     * Unrecognised parameter names pass through unchanged, so a key already spelled as the SDK's
     * own parameter name is kept.
     */
    private String getEventParam(String param) {
        String result;
        if (CURRENCY.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_CURRENCY;
        } else if (REGISTRATION_METHOD.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD;
        } else if (CONTENT_TYPE.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_CONTENT_TYPE;
        } else if (CONTENT_ID.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_CONTENT_ID;
        } else if (SEARCH_STRING.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_SEARCH_STRING;
        } else if (SUCCESS.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_SUCCESS;
        } else if (MAX_RATING_VALUE.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE;
        } else if (MAX_RATING_VALUE.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE;
        } else if (PAYMENT_INFO_AVAILABLE.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE;
        } else if (NUM_ITEMS.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_NUM_ITEMS;
        } else if (LEVEL.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_LEVEL;
        } else if (DESCRIPTION.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_DESCRIPTION;
        } else if (SOURCE_APPLICATION.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_SOURCE_APPLICATION;
        } else if (VALUE_YES.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_VALUE_YES;
        } else if (VALUE_NO.equals(param)) {
            result = AppEventsConstants.EVENT_PARAM_VALUE_NO;
        } else {
            result = param;
        }
        return result;
    }
}
