package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the orders and the table records that the backend stand-in holds.
 */
public final class Orders {

    private Orders() {
    }

    public static List<JsonObject> placed(BackendServer backend) {
        return backend.store.orders;
    }

    /** The kinds of the records posted to a topic, in order. */
    public static List<String> records(BackendServer backend, String topic) {
        List<String> kinds = new ArrayList<>();
        for (JsonObject record : backend.store.topic(topic).records) {
            kinds.add(Json.str(record, "kind"));
        }
        return kinds;
    }
}
