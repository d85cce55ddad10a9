/*
 * Parses the settings response object into an OrderDetails2, mixing scalar keys with nested
 * objects handed to other parsers on the same reader. readSettings drives the loop: "EndUser" goes
 * to UserParser.readUser, "reviewTags" to TagConfigAdapter.readTagConfig and "lastOrder" to
 * readLastOrder. Each delegate must consume exactly its own value, closing brace included, so that
 * the next nextName call lands on the following key. JSON null values are skipped at both levels
 * and leave the defaults in place.
 */
package com.evleto.android.core.adapters;

import android.util.Pair;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.Event;
import com.evleto.android.core.data.OrderDetails2;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.UserInfo;

import java.util.Date;

public class SettingsParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readSettings(reader);
    }

    private OrderDetails2 readSettings(JsonReader reader) throws IOException {
        reader.beginObject();
        OrderDetails2 config = new OrderDetails2();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            } else if ("analytics2LogLevel".equals(field)) {
                config.setStatus(reader.nextInt());
            } else if ("analyticsParams".equals(field)) {
                config.setLabel(reader.nextString());
            } else if ("cuisinesTypes".equals(field)) {
                config.parseRestaurant(reader.nextString());
            } else if ("notAuth".equals(field)) {
                config.setDelivery(reader.nextBoolean());
            } else if ("EndUser".equals(field)) {
                // readUser returns both the user and the profile it read; the pair is split so the
                // config stores each one through its own setter.
                Pair<UserInfo, ProfileData> pair = new UserParser().readUser(reader);
                config.setSettings(pair.first);
                config.setOptions(pair.second);
            } else if ("reviewTags".equals(field)) {
                config.setMenu(new TagConfigAdapter().readTagConfig(reader));
            } else if ("lastOrder".equals(field)) {
                // The nested last-order summary is built by readLastOrder and stored through
                // setDiscount.
                config.setDiscount(readLastOrder(reader));
            } else if ("defenestrationPhase".equals(field)) {
                config.setCount(reader.nextInt());
            } else if ("brandDefenestrationPhase".equals(field)) {
                config.setLimit(reader.nextInt());
            } else if ("defenestrationMessage".equals(field)) {
                config.setCode(reader.nextString());
            } else if ("defenestrationAndroidLink".equals(field)) {
                config.setNotes(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return config;
    }

    /**
     * Builds an Event from the last-order object; absent or null keys leave the Event defaults.
     */
    private Event readLastOrder(JsonReader reader) throws IOException {
        Event event = new Event();
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            } else if ("orderUnivId".equals(field)) {
                event.setTitle(reader.nextString());
            } else if ("locationName".equals(field)) {
                event.setSubtitle(reader.nextString());
            } else if ("createdAt".equals(field)) {
                // createdAt is read as epoch milliseconds; for example, 0 gives the start of the
                // Unix epoch.
                event.setDate(new Date(reader.nextLong()));
            } else if ("orderType".equals(field)) {
                // Integer codes are turned into enum values through OrderType.fromValue here and
                // Order.OrderStatus.fromValue below.
                event.setCategory(OrderType.fromValue(reader.nextInt()));
            } else if ("reviewDismissed".equals(field)) {
                event.setAllDay(reader.nextBoolean());
            } else if ("restaurantId".equals(field)) {
                event.setLocation(reader.nextString());
            } else if ("orderState".equals(field)) {
                event.setSource(Order.OrderStatus.fromValue(reader.nextInt()));
            } else if ("isReviewingAllowed".equals(field)) {
                event.setEnabled(reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return event;
    }
}
