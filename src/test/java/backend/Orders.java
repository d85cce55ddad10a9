package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the orders and the table records that the backend stand-in holds.
 */
public final class Orders {

    private Orders() {
    }

    public static List<JsonObject> placed(BackendServer backend) {
        return backend.store.orders;
    }

    /** The amounts the stand-in charged to cards. */
    public static List<Double> charged(BackendServer backend) {
        List<Double> amounts = new ArrayList<>();
        for (JsonObject transaction : backend.store.transactions.values()) {
            amounts.add(Json.num(transaction, "amount"));
        }
        return amounts;
    }

    /** What the stand-in answers under: while a test holds it, no answer goes out. */
    public static Object answers(BackendServer backend) {
        return backend.store;
    }

    /** The parameters of the last request of the call ("Order/checkout"), as the app sent them. */
    public static Map<String, String> received(BackendServer backend, String call) {
        return backend.received.get(call);
    }

    /** The kinds of the records posted to a topic, in order. */
    public static List<String> records(BackendServer backend, String topic) {
        List<String> kinds = new ArrayList<>();
        for (JsonObject record : backend.store.topic(topic).records) {
            kinds.add(Json.str(record, "kind"));
        }
        return kinds;
    }

    /**
     * Another phone's diner orders one more item: the diner's first line, posted again as the
     * diner's next line, of the item, as that phone's app posts it.
     */
    public static void orderAgain(BackendServer backend, String topic, String itemId) {
        for (JsonObject record : backend.store.topic(topic).records) {
            if ("Table.updateSelection".equals(Json.str(record, "kind"))) {
                JsonArray lines = Json.parse(Json.str(record, "desc")).getAsJsonArray();
                JsonObject line = lines.get(0).getAsJsonObject();
                line.addProperty("s", line.get("s").getAsInt() + 1);
                line.addProperty("e", itemId);
                backend.store.post(topic, "Table.updateSelection", lines.toString(), Json.str(record, "session"));
                return;
            }
        }
    }
}
