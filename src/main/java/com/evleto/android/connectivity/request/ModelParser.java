package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.utils.JsonUtils;

import java.lang.reflect.Type;

/**
 * Parses the model into the request's response type, either from the whole object or from the
 * field named by the alias.
 */
public class ModelParser extends BaseResponseParser {

    private PendingRequest pendingRequest;

    public ModelParser(PendingRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    @Override
    protected Object readModel(com.google.gson.stream.JsonReader in) throws java.io.IOException {
        Object response = null;
        Type type = this.pendingRequest.getResponseType();

        // In case the structure is *not* using custom field for the Model,
        // we need to use the entire in reader
        if (this.pendingRequest.getAlias() == null) {
            if(pendingRequest.hasSerializers()) {
                response = JsonUtils.fromJson(in, type, this.pendingRequest.getSerializers().getSerializers());
            } else {
                response = JsonUtils.fromJson(in, type);
            }
        } else {
            // Otherwise we have extra fields in the response with the model in a dedicated field
            in.beginObject();
            while (in.hasNext()) {
                // If the alias field appears more than once, the last one wins.
                if (in.nextName().equals(this.pendingRequest.getAlias())) {
                    if(pendingRequest.hasSerializers()) {
                        response = JsonUtils.fromJson(in, type, this.pendingRequest.getSerializers().getSerializers());
                    } else {
                        response = JsonUtils.fromJson(in, type);
                    }
                } else {
                    in.skipValue();
                }
            }

            in.endObject();
        }

        // A missing model is returned as an error Response instead of null.
        if (response == null) {
            response = new Response(new ApiException(ErrorType.GENERIC_CLIENT_ERROR));
        }
        return response;
    }
}
