/*
 * Reads a stock response into a StockLookup. version is stored as its threshold, and each object
 * in the stocks array becomes a StockInfo that is registered on the lookup once all its fields are
 * read. Null values and unknown keys are skipped at both levels.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.model.StockLookup;

public class StockParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readStockList(reader);
    }


    protected StockLookup readStockList(JsonReader reader) throws IOException {

        StockLookup stockInfo = new StockLookup();
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
                continue;
            }

            if ("version".equals(name)) {
                stockInfo.setThreshold(reader.nextInt());
            } else if ("stocks".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // A fresh StockInfo per array element; keys missing or null in the element
                    // leave its initial values in place.
                    StockInfo info = new StockInfo();
                    reader.beginObject();

                    while (reader.hasNext()) {
                        name = reader.nextName();

                        if (reader.peek().equals(JsonToken.NULL)) {
                            reader.skipValue();
                            continue;
                        }

                        if ("id".equals(name)) {
                            info.setKey(reader.nextString());
                        } else if ("flags".equals(name)) {
                            // flags, qty and optId are integers stored through setQuantity,
                            // setReserved and setLimit respectively, as paired in this chain.
                            info.setQuantity(reader.nextInt());
                        } else if ("qty".equals(name)) {
                            info.setReserved(reader.nextInt());
                        } else if ("status".equals(name)) {
                            // status is an integer code converted through
                            // StockInfo.Status.fromCode.
                            info.setStatus(StockInfo.Status.fromCode(reader.nextInt()));
                        } else if ("itemId".equals(name)) {
                            info.setItemName(reader.nextString());
                        } else if ("optSetId".equals(name)) {
                            info.setItemCode(reader.nextString());
                        } else if ("optId".equals(name)) {
                            info.setLimit(reader.nextInt());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // register runs only after endObject, so it sees the fully populated info; an
                    // element with no known keys is still registered.
                    stockInfo.register(info);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return stockInfo;
    }

}
