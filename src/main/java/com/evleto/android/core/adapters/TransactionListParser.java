/*
 * Parses a JSON array of payment objects into a list of Payment, one per element in array order.
 * readValue and the public readTransactions both go to readTransactionArray, which calls
 * readTransactionEntry for each element. Each entry keeps id, amount, masked card, status and card
 * type, and null or unknown keys are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.Payment;

import java.util.ArrayList;
import java.util.List;

public class TransactionListParser extends BaseJsonParser {

    @Override
    public Object readValue(JsonReader reader) throws IOException {
        return readTransactions(reader);
    }

    /**
     * Reads from the reader's current position, which must be the array's opening bracket; an
     * empty array yields an empty list.
     */
    public List<Payment> readTransactions(JsonReader reader) throws IOException {
        return readTransactionArray(reader);
    }

    private List<Payment> readTransactionArray(JsonReader reader) throws IOException {
        List<Payment> parsedData = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Payment transaction = readTransactionEntry(reader);
            // Every element is added, even one with no recognised keys, so the list size always
            // equals the array length.
            parsedData.add(transaction);
        }
        reader.endArray();
        return parsedData;
    }

    private Payment readTransactionEntry(JsonReader reader) throws IOException {
        Payment transaction = new Payment();
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            } else if (field.equals("id")) {
                transaction.setId(reader.nextString());
            } else if (field.equals("amount")) {
                transaction.setAmount(reader.nextDouble());
            } else if (field.equals("maskedCard")) {
                transaction.setMaskedCard(reader.nextString());
            } else if (field.equals("status")) {
                transaction.setStatus(reader.nextString());
            } else if (field.equals("cardType")) {
                transaction.setCardType(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return transaction;
    }
}
