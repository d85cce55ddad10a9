/*
 * Reads one promotion object into an AdCampaign, copying the mobile-facing keys to its setters.
 * The campaign is created lazily, so an empty object, or one whose keys are all JSON null, yields
 * null rather than an empty AdCampaign. Unknown keys are skipped after that creation step.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.AdCampaign;

public class PromotionParser extends BaseResponseParser {
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        reader.beginObject();
        AdCampaign promotion = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(JsonToken.NULL)) {
                reader.skipValue();
            }
            else {
                // Creation is triggered by the first non-null value of any key, even an
                // unrecognised one. So {"other": 1} returns an empty AdCampaign, while {"id":
                // null} returns null.
                if (promotion == null) {
                    promotion = new AdCampaign();
                }
                if ("id".equals(field)) {
                    promotion.setId(reader.nextString());
                } else if ("mobileTitle".equals(field)) {
                    promotion.setTitle(reader.nextString());
                } else if ("mobileDesc".equals(field)) {
                    promotion.setDescription(reader.nextString());
                } else if ("mobileLink".equals(field)) {
                    promotion.setLink(reader.nextString());
                } else if ("mobileLinkUrl".equals(field)) {
                    promotion.setLinkUrl(reader.nextString());
                } else if ("mobileImage".equals(field)) {
                    promotion.setImage(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
        }
        reader.endObject();

        return promotion;
    }

}
