/*
 * Parses a JSON array of saved-card objects into a list of CardDetails. readModel hands the reader
 * to readCardList, which opens the array and calls readCard once per element. readCard consumes
 * exactly one object and returns null when it lacks tok or mask, and those nulls are dropped so
 * the list holds only complete cards. An empty array gives an empty list.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.PaymentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.evleto.android.connectivity.request.BaseResponseParser;

public class CardListAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(final JsonReader json) throws IOException {
        return readCardList(json);
    }

    private List<CardDetails> readCardList(final JsonReader reader) throws IOException {
        List<CardDetails> list = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            CardDetails card = readCard(reader);
            // Dropping nulls means the result can be shorter than the JSON array, e.g. three
            // elements with one missing "mask" give two cards.
            if (card != null) list.add(card);
        }
        reader.endArray();

        return list;
    }

    private CardDetails readCard(final JsonReader reader) throws IOException {
        reader.beginObject();
        String token = null, mask = null, cardBrand = null;
        Date expiry = null;
        // Defaults kept when a key is absent: not default, the issue mask of CardIssue.None, and
        // the BRAINTREE provider.
        boolean isDefault = false;
        int issues = CardDetails.CardIssue.None.getMask();
        PaymentProvider provider = PaymentProvider.BRAINTREE;

        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("tok".equals(name)) {
                token = reader.nextString();
            }
            else if ("exp".equals(name)) {
                // The value is read as a long and passed to Date(long), so it is taken as
                // milliseconds since the epoch.
                expiry = new Date(reader.nextLong());
            }
            else if ("mask".equals(name)) {
                mask = reader.nextString();
            }
            else if ("cardType".equals(name)) {
                cardBrand = reader.nextString();
            }
            else if ("isDefault".equals(name)) {
                isDefault = reader.nextBoolean();
            }
            else if ("flags".equals(name)) {
                // The raw integer replaces the default mask as it stands; it is stored without any
                // mapping to CardIssue values.
                issues = reader.nextInt();
            }
            else if ("serviceType".equals(name)) {
                int code = reader.nextInt();
                provider = PaymentProvider.fromCode(code);
            }
            else reader.skipValue();
        }
        reader.endObject();

        // compose object
        CardDetails card = null;
        if (token != null && mask != null) {
            card = new CardDetails();
            card.setNumber(token);
            card.setHolder(mask);
            card.setExpiry(expiry);
            card.setBrand(cardBrand);
            card.setSaved(isDefault);
            card.setIssues(issues);
            card.setProvider(provider);
        }
        return card;
    }

}
