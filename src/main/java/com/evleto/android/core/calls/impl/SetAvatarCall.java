/*
 * Reacts to the User/setAvatar response by reading its id fields and, when the returned id matches
 * the session user's avatar id and a payment method is set, refreshing the session's delivery.
 */
package com.evleto.android.core.calls.impl;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.utils.CoreUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * On success, with a table open, refreshes the user's diner on it when the returned avatar id is the
 * user's.
 */
public class SetAvatarCall extends BaseCall {

    private static final String TAG = "e";

    private JsonParser parser;

    public SetAvatarCall() {
        super("User", "setAvatar");
    }

    @Override
    public JsonParser getParser() {
        // Created on first use and reused, so the scheduler gets this parser in place of its
        // default one.
        if (parser == null)
            parser = new IdMapParser();
        return parser;
    }

    @Override
    public void onSuccess(Response response) {
        CoreUtils.logDebug(TAG, "onSuccess: " + response.getData());

        CheckoutScreen session = CoreManager.getInstance().getSession();
        // The cast holds because IdMapParser returns a Map; a body with no "id" key gives null and
        // skips the refresh.
        String id = (String) ((Map) response.getData()).get("id");
        if (id != null &&
                session.getPaymentMethod() != null &&
                id.equals(session.getUser().getAvatarId())) {
            session.getDelivery().refresh();
        }
    }

    // Collects every field whose name ends with "id" as a string value
    public static class IdMapParser extends BaseResponseParser {

        @Override
        protected Object readModel(com.google.gson.stream.JsonReader reader) throws java.io.IOException {
            Map<String, String> result = new HashMap<>();

            // The body must be a single JSON object, otherwise beginObject throws.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The match is case-sensitive: "avatarid" is kept, but "avatarId" is skipped
                // because it ends in "Id".
                if (name.endsWith("id")) {
                    // nextString accepts string and numeric values; a null, boolean, object or
                    // array under a matching name makes the reader throw.
                    result.put(name, reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return result;
        }
    }

}
