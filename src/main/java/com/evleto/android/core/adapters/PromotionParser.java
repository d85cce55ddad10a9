package com.evleto.android.core.adapters;

import com.google.a.d.a_2;
import com.google.a.d.b_2;
import com.google.a.d.d_2;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.AdCampaign;

/**
 * Returns null when every key is absent or null; the first non-null key of any name creates the
 * campaign.
 */
public class PromotionParser extends BaseResponseParser {
    @Override
    protected Object readModel(a_2 reader) throws d_2 {
        reader.beginObject();
        AdCampaign promotion = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (reader.peek().equals(b_2.NULL)) {
                reader.skipValue();
            }
            else {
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
