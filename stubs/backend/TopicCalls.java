/*
 * Part of the backend stand-in (see BackendServer): topics, the versioned record logs that tables,
 * menus, users and order histories share (Topic/perform appends, Topic/getOperations reads).
 */
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

final class TopicCalls {

    /** The record kinds a client may perform; the others come from the server only. */
    private static final List<String> CLIENT_KINDS = Arrays.asList("Table.join", "Table.updateDiner", "Table.updateSelection",
            "Table.removeSelection", "Table.confirmDiner", "Table.removePayment", "Table.addCoupon", "Table.removeCoupon",
            "Table.group", "Table.activity");

    TopicCalls(BackendServer server, final Store store) {
        server.on("Topic", "perform", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String tid = r.need("tid");
                String kind = r.need("type");
                if (!CLIENT_KINDS.contains(kind)) throw new Fail(BackendServer.ILLEGAL_DATA, "Unknown record kind " + kind);
                String desc = r.need("desc");
                JsonElement payload;
                try {
                    payload = Json.parse(desc);
                } catch (RuntimeException e) {
                    throw new Fail(BackendServer.VALIDATION, "desc is not JSON");
                }
                if (kind.startsWith("Table.") && !"Table.activity".equals(kind) && !tid.startsWith("T-") && !store.tables.containsKey(tid)) {
                    throw new Fail(BackendServer.NOT_FOUND, "Unknown table topic " + tid);
                }
                if ("Table.join".equals(kind) && payload != null && payload.isJsonObject()) {
                    JsonObject table = store.tables.get(tid);
                    if (table != null && Json.str(table, "organizerId") == null) table.addProperty("organizerId", Json.str(payload.getAsJsonObject(), "id"));
                }
                int version = store.post(tid, kind, desc, r.need("session"));
                return Json.obj("tid", tid, "version", version);
            }
        });
        server.on("Topic", "getOperations", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonArray operations = new JsonArray();
                for (int i = 0; r.p("tid" + i) != null; i++) {
                    String tid = r.p("tid" + i);
                    int known = r.integer("version" + i, 0);
                    Store.Topic topic = store.topics.get(tid);
                    if (topic == null) continue;
                    for (JsonObject rec : topic.records) {
                        if (rec.get("version").getAsInt() > known) {
                            JsonObject body = rec.deepCopy();
                            body.remove("kind");
                            operations.add(Json.obj(Json.str(rec, "kind"), body));
                        }
                    }
                }
                return Json.obj("operations", operations);
            }
        });
    }
}
