/*
 * Reads a single object into a PriceInfo, copying amount into its amount field and hasDelivery
 * into its taxable field, and skipping every other member.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.data.PriceInfo;

import java.io.IOException;

import com.evleto.android.connectivity.request.BaseResponseParser;

public class SummaryAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(final JsonReader json) throws IOException {
        return readSummary(json);
    }

    private PriceInfo readSummary(final JsonReader json) throws IOException {
        json.beginObject();

        PriceInfo info = new PriceInfo();
        while (json.hasNext()) {
            String name = json.nextName();
            if ("amount".equals(name)) {
                // Nulls are not skipped here, so a JSON null for amount or hasDelivery makes
                // nextDouble or nextBoolean throw; absent keys leave the PriceInfo defaults.
                info.amount = json.nextDouble();
            }
            else if ("hasDelivery".equals(name)) {
                info.taxable = json.nextBoolean();
            }
            else json.skipValue();
        }
        json.endObject();

        // done
        return info;
    }
}
