/*
 * Builds the JSON request body for a pending request and turns JSON replies into Response objects.
 * toJson always writes an array that holds one object per inner request of a BatchRequest, or a
 * single object otherwise, each produced by writeResponse. The fromJson overloads parse with Gson,
 * optionally with registered deserializers, and parseJson hands the reader to a JsonParser. All of
 * these pass their result through wrapResult, so a caught parse failure comes back as a Response
 * that holds a JSON_PARSING_ERROR ApiException rather than as a thrown exception.
 */
package com.evleto.android.connectivity.utils;

import android.text.TextUtils;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.request.BatchRequest;
import com.evleto.android.connectivity.request.PendingRequest;
import com.evleto.android.connectivity.request.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class JsonUtils {
    public static String toJson(PendingRequest request, String version,
                                String appVersion, String appType, boolean merchApp, boolean brandedApp, String appLanguage) {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        PendingRequest responseWriter = null;

        // An IOException is only printed, and whatever was written so far is returned.
        try {
            jsonWriter.beginArray();

            // A BatchRequest with two inner requests yields [{...},{...}], with the same version
            // and app fields repeated in each object.
            if (request instanceof BatchRequest) {
                BatchRequest batchRequest = (BatchRequest) request;
                for(PendingRequest pendingRequest : batchRequest.getRequests()){
                    responseWriter = pendingRequest;
                    writeResponse(responseWriter, jsonWriter, version, appVersion, appType, merchApp, brandedApp, appLanguage);
                }
            } else {
                responseWriter = request;
                writeResponse(responseWriter, jsonWriter, version, appVersion, appType, merchApp, brandedApp, appLanguage);
            }

            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    public static Response fromJson(JsonReader json, Type parsingType) {
        Gson gson = new Gson();
        Object result;

        try {
            result = gson.fromJson(json, parsingType);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = new Response(new ApiException(ErrorType.JSON_PARSING_ERROR));
        }

        return wrapResult(result);
    }

    public static Response fromJson(JsonReader json, Type parsingType, Map<Class, JsonDeserializer> adapters) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Every deserializer must be registered before create(), because the built Gson does not
        // take later registrations.
        for (Class cls : adapters.keySet()) {
            gsonBuilder.registerTypeAdapter(cls, adapters.get(cls));
        }

        Gson gson = gsonBuilder.create();
        Object result;

        try {
            result = gson.fromJson(json, parsingType);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            result = new Response(new ApiException(ErrorType.JSON_PARSING_ERROR));
        }

        return wrapResult(result);
    }

    /**
     * A result that is already a Response, including an error Response made in a catch block, is
     * returned as it is. Anything else, including null, is wrapped as the payload of a new
     * Response.
     */
    private static Response wrapResult(Object result) {
        if (!(result instanceof Response)) {
            return new Response(result);
        } else {
            return (Response)result;
        }
    }

    public static Response parseJson(String json, JsonParser parser) {
        JsonReader jsonReader = new JsonReader(new StringReader(json));
        Object result;

        try {
            result = parser.read(jsonReader);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Response(new ApiException(ErrorType.JSON_PARSING_ERROR));
        }finally{
            try{
                jsonReader.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        return wrapResult(result);
    }

    public static Response parseJson(JsonReader jsonReader, JsonParser parser) {
        Object result;

        try {
            result = parser.read(jsonReader);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Response(new ApiException(ErrorType.JSON_PARSING_ERROR));
        }

        return wrapResult(result);
    }

    public static void writeResponse(PendingRequest responseWriter, JsonWriter jsonWriter,
                                     String version, String appVersion, String appType, boolean merchApp,
                                     boolean brandedApp, String appLanguage) throws IOException {

        jsonWriter.beginObject();
        // Each object holds control and message, taken from the request's name and action. The
        // optional ver, appType and appLang fields are left out when null, and appLang is also
        // left out when empty.
        jsonWriter.name("control").value(responseWriter.getName());
        jsonWriter.name("message").value(responseWriter.getAction());

        if (version != null) {
            jsonWriter.name("ver").value(version);
        }

        jsonWriter.name("appVer").value((appVersion != null) ? appVersion : "0.0.0.0");

        if (appType != null) {
            jsonWriter.name("appType").value(appType);
        }

        if (!TextUtils.isEmpty(appLanguage)) {
            jsonWriter.name("appLang").value(appLanguage);
        }

        // The flags are written as the JSON strings "true" and "false", not as JSON booleans.
        jsonWriter.name("merchApp").value(merchApp ? "true" : "false");
        jsonWriter.name("brandedApp").value(brandedApp ? "true" : "false");
        jsonWriter.name("user-agent").value(GeneralUtils.getUserAgent());

        jsonWriter.name("parameters");
        jsonWriter.beginObject();

        for (String parameterKey : responseWriter.getParams().keySet()) {
            // Parameter values must be Strings, since the cast fails otherwise. For example,
            // params {id="7"} gives "parameters":{"id":"7"}.
            jsonWriter.name(parameterKey).value((String) responseWriter.getParams().get(parameterKey));
        }

        jsonWriter.endObject();
        jsonWriter.endObject();
    }
}
