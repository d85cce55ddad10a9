/*
 * Stand-in for the remote feature-flag API that the fwfsdk client (FWFAPIService) calls; the real
 * service can't be had. It evaluates a small flag table of its own: a flag has a default variation
 * and may vary by one user attribute.
 *   GET  <base>/features/{key}?<attributes>&debug=..   -> {"variation","abtest","explanation","relevantContext"}
 *   POST <base>/features  {"features":[keys],...}       -> {key: {"variation","abTest","explanation","relevantContext"}}
 * Both need an Authorization header (the caller's access token); an unknown single key is a 404.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlagsApi implements HttpHandler {

    private static final class Flag {
        final Object variation;
        final String attribute;
        final Map<String, Object> byValue = new HashMap<>();

        Flag(Object variation, String attribute) {
            this.variation = variation;
            this.attribute = attribute;
        }
    }

    private final Map<String, Flag> flags = new LinkedHashMap<>();
    private final Gson gson = new Gson();

    public FlagsApi() {
        flags.put("show_recent_items", new Flag(true, null));
        flags.put("menu_columns", new Flag(2, null));
        Flag checkout = new Flag("classic", "country");
        checkout.byValue.put("DE", "wizard");
        flags.put("checkout_flow", checkout);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestHeaders().getFirst("Authorization") == null) {
                send(ex, 401, "{\"error\":\"no access token\"}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String base = ex.getHttpContext().getPath();
            String rest = path.substring(base.length()).replaceAll("^/+", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()) && rest.equals("features")) {
                JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject custom = body.has("custom") && body.get("custom").isJsonObject() ? body.getAsJsonObject("custom") : new JsonObject();
                Map<String, String> attributes = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                    attributes.put(e.getKey(), e.getValue().getAsString());
                }
                JsonObject out = new JsonObject();
                JsonArray keys = body.has("features") ? body.getAsJsonArray("features") : new JsonArray();
                for (JsonElement key : keys) {
                    Flag flag = flags.get(key.getAsString());
                    if (flag != null) {
                        JsonObject f = evaluate(flag, attributes, query);
                        f.add("abTest", f.remove("abtest"));
                        out.add(key.getAsString(), f);
                    }
                }
                send(ex, 200, out.toString());
            } else if ("GET".equals(ex.getRequestMethod()) && rest.startsWith("features/")) {
                Flag flag = flags.get(rest.substring("features/".length()));
                if (flag == null) {
                    send(ex, 404, "{\"error\":\"unknown feature\"}");
                } else {
                    send(ex, 200, evaluate(flag, query, query).toString());
                }
            } else {
                send(ex, 404, "{\"error\":\"unknown call\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private JsonObject evaluate(Flag flag, Map<String, String> attributes, Map<String, String> query) {
        Object variation = flag.variation;
        String kind = "DEFAULT";
        if (flag.attribute != null && flag.byValue.containsKey(attributes.get(flag.attribute))) {
            variation = flag.byValue.get(attributes.get(flag.attribute));
            kind = "RULE_MATCH";
        }
        JsonObject explanation = new JsonObject();
        explanation.addProperty("kind", kind);
        if ("true".equals(query.get("debug"))) {
            explanation.addProperty("attribute", flag.attribute);
        }
        JsonObject out = new JsonObject();
        out.add("variation", gson.toJsonTree(variation));
        out.addProperty("abtest", false);
        out.add("explanation", explanation);
        out.addProperty("relevantContext", flag.attribute == null ? "" : flag.attribute);
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
