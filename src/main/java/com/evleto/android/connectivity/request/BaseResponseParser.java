package com.evleto.android.connectivity.request;

import android.os.Bundle;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the server envelope: an array whose first object holds either "Model" or "Errors".
 */
public abstract class BaseResponseParser implements JsonParser {

    @Override
    public Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
        // if the response is array, assume it has only one object in it. The object is the real response
        Object response = readArray(in);
        return response;
    }

    /**
     * Only the first element is parsed; any further elements are skipped so the reader stays
     * consistent.
     */
    protected Object readArray(com.google.gson.stream.JsonReader in) throws java.io.IOException {
        Object model = null;
        in.beginArray();
        while (in.hasNext()) {
            if (model == null)
                model = readObject(in);
            else
                in.skipValue();
        }
        in.endArray();
        // Null for an empty array.
        return model;
    }

    /**
     * Reads the "Model" or "Errors" entry of a response object.
     *
     * @param in reader
     * @return the parsed model
     * @throws java.io.IOException
     */
    protected Object readObject(com.google.gson.stream.JsonReader in) throws java.io.IOException {
        // When both "Model" and "Errors" appear, whichever comes later wins.
        Object callback = null;

        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("Model".equals(name)) {
                callback = readModel(in);
            } else if ("Errors".equals(name)) {
                // Only the first error of the array is read; more than one entry leaves the reader
                // mid-array and endArray fails.
                in.beginArray();
                ApiException error = readError(in);
                in.endArray();
                if(error != null) {
                    callback = new Response(error);
                }
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        return callback;
    }

    /**
     * The error response will contain a free format message the is intended for human readers,
     * an error code that is instended to show the cause of the error
     * and optionally a CST field that has a more complex semantic as a complement to the Error Code.
     */
    protected ApiException readError(com.google.gson.stream.JsonReader in) throws java.io.IOException {

        // Parse fields.
        int code = -1;
        // -1 marks a field that was absent.
        int cst = -1;
        String detail = null;
        String redirectId = null;
        List<Map<String, String>> issues = null;
        Bundle analytics = null;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if ("C".equals(name)) {
                code = in.nextInt();
            } else if ("CST".equals(name)) {
                cst = in.nextInt();
            } else if ("D".equals(name) && in.peek() != com.google.gson.stream.JsonToken.NULL) {
                detail = in.nextString();
            } else if ("redirectId".equals(name) && in.peek() != com.google.gson.stream.JsonToken.NULL) {
                redirectId = in.nextString();
            } else if ("issues".equals(name) && in.peek() != com.google.gson.stream.JsonToken.NULL) {
                issues = new ArrayList<Map<String, String>>();
                in.beginArray();
                while (in.hasNext()) {
                    in.beginObject();
                    Map<String, String> issue = new HashMap<String, String>();
                    while (in.hasNext()) {
                        // Every issue value must be a string; any other type makes nextString
                        // throw.
                        issue.put(in.nextName(), in.nextString());
                    }
                    issues.add(issue);
                    in.endObject();
                }
                in.endArray();
            } else if ("analytics".equals(name) && in.peek() != com.google.gson.stream.JsonToken.NULL) {
                analytics = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    // Null, string, boolean and number values are kept; nested arrays and objects
                    // are skipped.
                    if (in.peek().equals(com.google.gson.stream.JsonToken.NULL)) {
                        in.skipValue();
                    } else if (in.peek() == com.google.gson.stream.JsonToken.STRING) {
                        analytics.putString(key, in.nextString());
                    } else if (in.peek() == com.google.gson.stream.JsonToken.BOOLEAN) {
                        analytics.putBoolean(key, in.nextBoolean());
                    } else if (in.peek() == com.google.gson.stream.JsonToken.NUMBER) {
                        // Every number is stored as a double, so 3 is read back as 3.0.
                        analytics.putDouble(key, in.nextDouble());
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        // Build error.
        ApiException error;
        if (code != -1) {
            if (cst != -1) {
                // Server codes are offset by 500 onto the business range, e.g. C=5 maps to
                // DATA_NOT_FOUND (505); the raw code is stored as the count.
                error = new ApiException(issues, ErrorType.fromCode(code + 500, code), cst, detail);
            } else {
                error = new ApiException(issues, ErrorType.fromCode(code + 500, code), detail);
            }
        } else {
            // Without a "C" field, detail, issues and cst are dropped.
            error = new ApiException(ErrorType.GENERIC_SERVER_ERROR);
        }

        if (analytics != null) {
            error.setAnalytics(analytics);
        }

        if(redirectId != null) {
            error.setRedirectId(redirectId);
        }

        return error;
    }

    /**
     * To be implemented by the children
     *
     * @param in reader
     * @return the parsed model
     * @throws java.io.IOException
     */
    protected abstract Object readModel(com.google.gson.stream.JsonReader in) throws java.io.IOException;
}
