/*
 * Parses a JSON array of transaction objects into a list of Transaction models without letting
 * IOExceptions escape. readValue declares none, and both readTransactionArray and readTransaction
 * catch IOException, print its stack trace and return what they have so far. Members with JSON
 * null values and unknown members are skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionListAdapter extends BaseJsonParser {

    @Override
    protected Object readValue(final JsonReader json) {
        return readTransactions(json);
    }

    protected List<Transaction> readTransactions(final JsonReader reader) {
        return readTransactionArray(reader);
    }

    private List<Transaction> readTransactionArray(final JsonReader reader) {
        List<Transaction> transactionList = new ArrayList<>();
        try {
            // parse transactions.
            reader.beginArray();
            while (reader.hasNext()) {
                Transaction order = readTransaction(reader);
                // readTransaction returns null only when an IOException occurs before the object
                // is opened, so this check drops just that case.
                if (order != null) transactionList.add(order);
            }
            reader.endArray();
        } catch (IOException e) {
            // Only IOException is caught; an IllegalStateException from an unexpected token type
            // is not caught and propagates to the caller.
            e.printStackTrace();
        }
        return transactionList;
    }

    private Transaction readTransaction(final JsonReader reader) {
        Transaction transaction = null;
        try {
            reader.beginObject();
            // The Transaction exists only once beginObject succeeds; a later IOException leaves it
            // partly filled, and it is still returned.
            transaction = new Transaction();
            while (reader.hasNext()) {
                // read name
                String name = reader.nextName();

                // skipping invalid fields.
                if (reader.peek().equals(JsonToken.NULL)) {
                    reader.skipValue();
                    continue;
                }

                // value
                if ("amount".equals(name)) {
                    // amount and prevAmount are kept as strings, while state and op are integer
                    // codes converted through fromCode.
                    transaction.setAmount( reader.nextString() );
                }
                else if ("prevAmount".equals(name)) {
                    transaction.setRefundedAmount(reader.nextString());
                }
                else if ("reason".equals(name)) {
                    transaction.setCurrency( reader.nextString() );
                }
                else if ("state".equals(name)) {
                    transaction.setStatus( Transaction.TransactionStatus.fromCode(reader.nextInt()) );
                }
                else if ("createdOn".equals(name)) {
                    // createdOn is taken as milliseconds since the epoch by Date(long).
                    long t = reader.nextLong();
                    transaction.setDate( new Date(t) );
                }
                else if ("op".equals(name)) {
                    transaction.setType( Transaction.TransactionType.fromCode(reader.nextInt()) );
                }
                else if ("flags".equals(name)) {
                    transaction.setFlags( reader.nextInt());
                }
                // ignore all other fields.
                else reader.skipValue();
            }
            reader.endObject();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // done
        return transaction;
    }
}
