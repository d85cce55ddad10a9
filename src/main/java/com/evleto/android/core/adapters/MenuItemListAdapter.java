/*
 * Parses a JSON array of campaign objects, each with an optional nested array of donation tiers,
 * into a list of Campaign models. readModel goes through readItems to readItemArray, which reads
 * one Campaign per element via readItem; a "tiers" member is handed to readTiers, which builds the
 * DonationTier list the same way. At both levels a member whose value is JSON null is skipped, so
 * the matching setter is never called and the model keeps its default, and unknown members are
 * skipped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lormevo.sharethemeal.model.Campaign;
import com.lormevo.sharethemeal.model.DonationTier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.evleto.android.connectivity.request.BaseResponseParser;

public class MenuItemListAdapter extends BaseResponseParser {

    @Override
    protected Object readModel(JsonReader json) throws IOException {
        return readItems(json);
    }

    /**
     * Protected so a subclass can replace how the top-level value is read while keeping readModel;
     * here it just reads an array.
     */
    protected List<Campaign> readItems(final JsonReader reader) throws IOException {
        return readItemArray(reader);
    }

    private List<Campaign> readItemArray(final JsonReader reader) throws IOException {
        List<Campaign> itemList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Campaign item = readItem(reader);
            // readItem never returns null, so each array element yields one Campaign, even an
            // empty object {}.
            itemList.add(item);
        }
        reader.endArray();
        // done.
        return itemList;
    }

    private Campaign readItem(final JsonReader reader) throws IOException {
        Campaign item = new Campaign();
        reader.beginObject();
        while (reader.hasNext()) {
            // read name
            String name = reader.nextName();

            // skipping invalid fields.
            if (reader.peek().equals(JsonToken.NULL)) {
                // skipValue consumes the null; without it the following nextString or nextDouble
                // would throw IllegalStateException on a NULL token.
                reader.skipValue();
                continue;
            }

            // value
            if (name.equals("id")) {
                item.setId( reader.nextString() );
            }
            else if (name.equals("title")) {
                item.setTitle( reader.nextString() );
            }
            else if (name.equals("subtitle")) {
                item.setSubtitle( reader.nextString() );
            }
            else if (name.equals("progress")) {
                // progress is read as a double; nextDouble also accepts a quoted numeric string
                // such as "0.5".
                item.setProgress( reader.nextDouble() );
            }
            else if (name.equals("descLong")) {
                item.setDescLong( reader.nextString() );
            }
            else if (name.equals("descShort")) {
                item.setDescShort( reader.nextString() );
            }
            else if (name.equals("imageUrl")) {
                item.setImageUrl( reader.nextString() );
            }
            else if (name.equals("tiersTitle")) {
                item.setDonationTiersTitle( reader.nextString() );
            }
            else if (name.equals("tiersSubtitle")) {
                item.setDonationTiersSubtitle( reader.nextString() );
            }
            else if (name.equals("infoText")) {
                item.setInfoText( reader.nextString() );
            }
            else if (name.equals("tiers")) {
                item.setDonationTiers(readTiers(reader));
            }
            // ignore all other fields.
            else reader.skipValue();
        }
        reader.endObject();
        // done
        return item;
    }

    /**
     * Expects an array of objects; each element becomes one DonationTier even if none of name,
     * price or priceFormatted is present, so a tier may keep all fields at their defaults.
     */
    private List<DonationTier> readTiers(final JsonReader reader) throws IOException {
        List<DonationTier> list = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            DonationTier tier = new DonationTier();
            reader.beginObject();
            while (reader.hasNext()) {
                // read name
                String name = reader.nextName();

                // skipping invalid fields.
                if (reader.peek().equals(JsonToken.NULL)) {
                    reader.skipValue();
                    continue;
                }

                // value
                if (name.equals("name")) {
                    tier.setName( reader.nextString() );
                }
                else if (name.equals("price")) {
                    // price goes to setAmount as a number, while priceFormatted keeps the display
                    // text separately.
                    tier.setAmount( reader.nextDouble() );
                }
                else if (name.equals("priceFormatted")) {
                    tier.setPriceFormatted(reader.nextString());
                }
                // ignore all other fields.
                else reader.skipValue();
            }
            reader.endObject();
            list.add(tier);
        }
        reader.endArray();

        return list;
    }
}
