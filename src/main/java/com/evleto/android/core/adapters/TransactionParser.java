/*
 * Reads one transaction object into a Payment, including two nested lists. Scalar keys map
 * straight to setters; "adjs" is passed to TransactionListAdapter.readTransactions and the result
 * is handed to addRecords, while "otherPayments" is read inline into Adjustment objects. All of
 * this runs on one forward-only reader, so every branch must consume its whole value before the
 * next key is read. JSON null values are skipped at both the outer and inner levels.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.core.model.Adjustment;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Transaction;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionParser extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader reader) throws IOException {
        return readTransaction(reader);
    }

    private Payment readTransaction(JsonReader reader) throws IOException {
        Payment transaction = new Payment();
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            }
            else if (field.equals("id")) {
                transaction.setId(reader.nextString());
            } else if (field.equals("status")) {
                transaction.setStatus(reader.nextString());
            } else if (field.equals("desc")) {
                transaction.setName(reader.nextString());
            } else if (field.equals("creationDate")) {
                // creationDate is epoch milliseconds; for example, 1000 means one second after the
                // epoch.
                transaction.setDate(new Date(reader.nextLong()));
            } else if (field.equals("rId")) {
                transaction.setReference(reader.nextString());
            } else if (field.equals("amount")) {
                transaction.setAmount(reader.nextDouble());
            } else if (field.equals("maskedCard")) {
                transaction.setMaskedCard(reader.nextString());
            } else if (field.equals("cardType")) {
                transaction.setCardType(reader.nextString());
            } else if (field.equals("statusDesc")) {
                transaction.setCurrency(reader.nextString());
            } else if (field.equals("owner")) {
                transaction.setHolderName(reader.nextString());
            } else if (field.equals("ownerName")) {
                // stored in the same field as statusDesc
                transaction.setCurrency(reader.nextString());
            } else if (field.equals("adjustedAmount")) {
                // The adjusted amount and its reason are stored apart from amount, so both the
                // original and the adjusted figures are kept.
                transaction.setAmountOverride(reader.nextDouble());
            } else if (field.equals("adjustedAmountReason")) {
                transaction.setNote(reader.nextString());
            } else if (field.equals("adjs")) {
                TransactionListAdapter listAdapter = new TransactionListAdapter();
                // The adapter reads the whole array, leaving the reader on the next key of this
                // object.
                List<Transaction> adjustments = listAdapter.readTransactions(reader);
                transaction.addRecords(adjustments);
            } else if (field.equals("otherPayments")) {
                // Each array element becomes one Adjustment, added even if none of its keys were
                // recognised.
                List<Adjustment> parsedData = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    Adjustment adjustment = new Adjustment();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (reader.peek().equals(JsonToken.NULL)) {
                            reader.skipValue();
                        } else if (key.equals("beneficiaryType")) {
                            adjustment.setType(Adjustment.AdjustmentType.fromValue(reader.nextString()));
                        } else if (key.equals("amount")) {
                            // The amount is read as a string and parsed with Double.valueOf, and
                            // nextString also accepts a numeric token, so "12.5" and 12.5 both
                            // work. A value such as "abc" is logged and leaves the amount unset;
                            // the reader has already moved past it, so parsing continues.
                            try {
                                String value = reader.nextString();
                                adjustment.setAmount(Double.valueOf(value));
                            } catch (NumberFormatException e) {
                                CoreUtils.logDebug("TransactionParser", e.getMessage());
                            }
                        } else if (key.equals("adjustedAmount")) {
                            // Handled the same way as amount, but the parsed value goes to
                            // setPercentage.
                            try {
                                String value = reader.nextString();
                                adjustment.setPercentage(Double.valueOf(value));
                            } catch (NumberFormatException e) {
                                CoreUtils.logDebug("TransactionParser", e.getMessage());
                            }
                        } else if (key.equals("adjustedReason")) {
                            adjustment.setLabel(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    parsedData.add(adjustment);
                }
                reader.endArray();
                // An empty otherPayments array still sets an empty list.
                transaction.setAdjustments(parsedData);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return transaction;
    }
}
