/*
 * Parses one JSON card object into a CardDetails, reading only tok, exp, mask and cardType and
 * skipping every other member. Unlike the list parser it sets no default flag, issues or provider.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.CardDetails;

import java.io.IOException;
import java.util.Date;

import com.evleto.android.connectivity.request.BaseResponseParser;

public class CardTokenAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(final JsonReader json) throws IOException {
        return readCard(json);
    }

    private CardDetails readCard(final JsonReader reader) throws IOException {
        reader.beginObject();
        String token = null, mask = null, cardBrand = null;
        Date expiry = null;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("tok".equals(name)) {
                token = reader.nextString();
            }
            else if ("exp".equals(name)) {
                expiry = new Date(reader.nextLong());
            }
            else if ("mask".equals(name)) {
                mask = reader.nextString();
            }
            else if ("cardType".equals(name)) {
                cardBrand = reader.nextString();
            }
            else reader.skipValue();
        }
        reader.endObject();

        // compose object
        CardDetails card = null;
        // Without both tok and mask the method returns null instead of a card, so readModel can
        // yield null; exp and cardType may be absent and stay null.
        if (token != null && mask != null) {
            card = new CardDetails();
            card.setNumber(token);
            card.setHolder(mask);
            card.setExpiry(expiry);
            card.setBrand(cardBrand);
        }
        return card;
    }
}
