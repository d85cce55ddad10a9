/*
 * Turns a JSON array of objects into a list of Tag entries. readModel, called by
 * BaseResponseParser, hands the reader to readMenuItems, which calls readMenuItem once per element
 * and keeps only non-null results. Each element's keys are first gathered into locals, and the Tag
 * is built only after the object closes, since its name needs two keys that may arrive in any
 * order.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.utils.CurrencySymbols;

import java.util.ArrayList;
import java.util.List;

public class MenuItemListParser extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readMenuItems(reader);
    }

    private List<Tag> readMenuItems(JsonReader reader) throws IOException {
        List<Tag> tags = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Tag tag = readMenuItem(reader);
            // readMenuItem returns null for entries without a tag or category name; these are
            // dropped, so the list can be shorter than the array.
            if (tag != null) {
                tags.add(tag);
            }
        }
        reader.endArray();
        return tags;
    }

    private Tag readMenuItem(JsonReader reader) throws IOException {
        Tag tag = null;
        String tagName = null;
        String categoryName = null;
        String name = null;
        // rank and count stay 0 when their keys are absent.
        int rank = 0;
        int count = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("tn".equals(field)) {
                tagName = reader.nextString();
            } else if ("cn".equals(field)) {
                categoryName = reader.nextString();
            } else if ("dtn".equals(field)) {
                name = reader.nextString();
            } else if ("tw".equals(field)) {
                count = reader.nextInt();
            } else if ("fl".equals(field)) {
                rank = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Both parts must be non-empty. For example, tn "spicy" and cn "taste" give a Tag named
        // "taste#spicy".
        if (!CurrencySymbols.isNullOrEmpty(tagName) && !CurrencySymbols.isNullOrEmpty(categoryName)) {
            tag = new Tag(categoryName + "#" + tagName);
            tag.setRank(rank);
            tag.setCount(count);
            tag.setDescription(name);
        }

        return tag;
    }
}
