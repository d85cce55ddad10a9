/*
 * Serialises a Payment's id, masked card, status, amount and card type into a single JSON object
 * string with Gson's streaming JsonWriter.
 */
package com.evleto.android.core.model;

import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.StringWriter;

public class PaymentJsonWriter {

    public String toJson(Payment payment) {
        // A null payment yields the empty string rather than JSON.
        String json = "";

        if (payment != null) {
            StringWriter writer = new StringWriter();
            JsonWriter configWriter = new JsonWriter(writer);
            writePayment(payment, configWriter);
            json = writer.toString();
        }

        return json;
    }

    public void writePayment(Payment payment, JsonWriter writer) {
        try {
            writer.beginObject();

            writer.name("id").value(payment.getId());
            writer.name("maskedCard").value(payment.getMaskedCard());
            // status must be non-null, since toString is called on it.
            writer.name("status").value(payment.getStatus().toString());
            writer.name("amount").value(payment.getAmount());
            writer.name("cardType").value(payment.getCardType());

            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
