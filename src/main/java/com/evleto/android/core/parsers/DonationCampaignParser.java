/*
 * Parses the donation campaigns response: BaseResponseParser hands its JSON reader to readModel,
 * which maps the array onto a list of Campaign through JsonUtils.
 */
package com.evleto.android.core.parsers;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.utils.JsonUtils;
import com.lormevo.sharethemeal.model.Campaign;

import java.io.IOException;
import java.util.List;

/**
 * Reads the donation campaigns model, an array of campaigns, through the campaigns' Gson mapping.
 */
public class DonationCampaignParser extends BaseResponseParser {

    /**
     * The anonymous TypeToken subclass keeps the generic type List<Campaign>, which a plain class
     * literal would lose to erasure.
     */
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        // A parse failure comes back as a Response carrying the error.
        return JsonUtils.fromJson(reader, new TypeToken<List<Campaign>>() {}.getType());
    }
}
