/*
 * Parses a payment-result object into a UserAccount. "confirm" sets its cache-valid flag, "id" its
 * id, and the nested "tran" object is read field by field into a Payment attached with setCoupon.
 * The "tran" handling uses the same five keys as CardTransactionAdapter and the same rule: JSON
 * nulls are skipped and other keys ignored.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import java.io.IOException;
import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.UserAccount;

/**
 * <p>
 * Used for parsing payment data
 * </p>
 */
public class PaymentResultAdapter extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader jReader) throws IOException {
        return parsePaymentResult(jReader);
    }

    /**
     * Parses payment data transaction
     * 
     * @return payment result with the transaction details
     */
    private UserAccount parsePaymentResult(JsonReader jReader) throws IOException {
        jReader.beginObject();
        final UserAccount paymentResult = new UserAccount();
        while (jReader.hasNext()) {
            final String name = jReader.nextName();
            if (jReader.peek().equals(NULL)) {
                jReader.skipValue();
                continue;
            }
            // confirm must be a JSON boolean, because nextBoolean does not accept strings or
            // numbers.
            if (name.equals("confirm")) {
                boolean commit = jReader.nextBoolean();
                paymentResult.setCacheValid(commit);
            } else if (name.equals("id")) {
                String id = jReader.nextString();
                paymentResult.setId(id);

            } else if (name.equals("tran")) {
                // A new Payment is created per "tran" object, so a repeated "tran" replaces the
                // earlier one.
                Payment payment = new Payment();
                jReader.beginObject();
                while (jReader.hasNext()) {
                    final String name1 = jReader.nextName();
                    if (jReader.peek().equals(NULL)) {
                        jReader.skipValue();
                        continue;
                    }
                    if (name1.equals("maskedCard")) {
                        String maskedCard = jReader.nextString();
                        payment.setMaskedCard(maskedCard);
                    } else if (name1.equals("cardType")) {
                        String cardType = jReader.nextString();
                        payment.setCardType(cardType);

                    } else if (name1.equals("amount")) {
                        double amount = jReader.nextDouble();
                        payment.setAmount(amount);

                    } else if (name1.equals("owner")) {
                        String owner = jReader.nextString();
                        payment.setHolderName(owner);

                    } else if (name1.equals("id")) {
                        String id = jReader.nextString();
                        payment.setId(id);
                    } else {
                        jReader.skipValue();
                    }
                }
                // The Payment is attached once the nested loop has finished, and the closing brace
                // is consumed right after.
                paymentResult.setCoupon(payment);
                jReader.endObject();

            } else {
                jReader.skipValue();
            }

        }
        jReader.endObject();
        // Without a "tran" key, the returned result has no Payment set.
        return paymentResult;
    }
}
