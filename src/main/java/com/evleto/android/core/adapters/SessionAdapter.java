/*
 * Reads a session JSON object into an OrderOptions, copying server credentials, topics, flags and
 * order type, and delegating the "AccProfile" value to OrderJsonParser.parseCustomer.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.OrderOptions;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;

public class SessionAdapter extends BaseResponseParser {
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return parseSession(reader);
    }

    private OrderOptions parseSession(JsonReader reader) throws IOException {
        reader.beginObject();
        OrderOptions session = new OrderOptions();

        // There is no JSON-null check in this loop, so each known key is read directly with the
        // typed next call for its value.
        while (reader.hasNext()) {
            String key = reader.nextName();

            if ("ServerUsername".equals(key)) {
                session.setKey(reader.nextString());
            } else if ("ServerAccessToken".equals(key)) {
                session.setLabel(reader.nextString());
            } else if ("flags".equals(key)) {
                session.setPriority(reader.nextInt());
            } else if ("AccProfile".equals(key)) {
                // Only a non-null profile from parseCustomer is stored as the session's rule;
                // otherwise setRule is not called.
                ProfileData profile = OrderJsonParser.parseCustomer(reader);
                if (profile != null) {
                    session.setRule(profile);
                }
            } else if ("HistoryTopic".equals(key)) {
                session.setCategory(reader.nextString());
            } else if ("TableTopic".equals(key)) {
                session.setCode(reader.nextString());
            } else if ("TableOrderType".equals(key)) {
                // The integer is converted through OrderType.fromValue before it is stored.
                session.setOrderType(OrderType.fromValue(reader.nextInt()));
            } else if ("justCreated".equals(key)) {
                session.setEnabled(reader.nextBoolean());
            } else {
                // Unrecognised keys are skipped so that later keys are still reached.
                reader.skipValue();
            }
        }

        reader.endObject();
        return session;
    }
}
