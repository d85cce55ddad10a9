/*
 * Turns a JSON response object into a Payment by reading only its nested "tran" object. readModel
 * is the hook the base response parser calls with a positioned JsonReader, and parseTransaction
 * consumes exactly one object from it. The card mask, card type, amount, holder name and id are
 * copied onto the Payment. Every other key, and any key whose value is JSON null, is skipped so
 * the reader stays aligned on the next name.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import java.io.IOException;
import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Payment;

/**
 * <p>
 * Reads payment transaction info - contains transaction id and user
 * credit card info
 * </p>
 */
public class CardTransactionAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return parseTransaction(reader);
    }

    /**
     * Builds one Payment per call. If the response has no "tran" key, it returns that Payment with
     * nothing set rather than null.
     */
    private Payment parseTransaction(JsonReader jReader) throws IOException {
        final Payment transaction = new Payment();
        jReader.beginObject();
        while (jReader.hasNext()) {
            final String name = jReader.nextName();
            // A null value must still be consumed with skipValue before the next nextName call,
            // otherwise the reader would be left on a value and throw. The field then keeps the
            // Payment's default.
            if (jReader.peek().equals(NULL)) {
                jReader.skipValue();
                continue;
            }
            // Only "tran" is descended into. If it appears twice, the second object's fields
            // overwrite the first's on the same Payment.
            if ("tran".equals(name)) {

                jReader.beginObject();
                while (jReader.hasNext()) {
                    final String name1 = jReader.nextName();
                    if (jReader.peek().equals(NULL)) {
                        jReader.skipValue();
                        continue;
                    }
                    if ("maskedCard".equals(name1)) {
                        String maskedCard = jReader.nextString();
                        transaction.setMaskedCard(maskedCard);
                    } else if ("cardType".equals(name1)) {
                        String cardType = jReader.nextString();
                        transaction.setCardType(cardType);

                    } else if ("amount".equals(name1)) {
                        // The amount is read as a double, so 12.5 is stored as 12.5 and an integer
                        // such as 10 as 10.0.
                        double amount = jReader.nextDouble();
                        transaction.setAmount(amount);

                    } else if ("owner".equals(name1)) {
                        String owner = jReader.nextString();
                        transaction.setHolderName(owner);

                    } else if ("id".equals(name1)) {
                        String id = jReader.nextString();
                        transaction.setId(id);
                    } else {
                        jReader.skipValue();
                    }
                }
                jReader.endObject();

            } else {
                // Unknown top-level values are skipped whole, including nested objects and arrays.
                jReader.skipValue();
            }
        }
        jReader.endObject();
        return transaction;
    }
}
