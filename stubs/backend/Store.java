/*
 * Part of the backend stand-in (see BackendServer): the in-memory state, seeded from seed.json,
 * with the rules shared by the calls (users and tokens, topics, prices, delivery zones).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Fail;

final class Store {

    /** A diner account: end user, guest, provider (Facebook) user or merchant account. */
    static final class User {
        String id, username, token, historyTopic, email, pwd, fn = "", ln = "";
        String phoneNo, intPhoneNo, avatarId, provider, providerUserId, merchantRId, login;
        boolean valPhone, valEmail, notifByEmail = true, guest, merchant;
        int flags, defAdd = -1, nextAddressId = 1;
        String termsVersion, tableTopic, userTopic, accountDataState = "none", accountDataToken;
        int tableOrderType;
        final List<JsonObject> addresses = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
        final List<JsonObject> cards = new ArrayList<>();
        final Map<String, int[]> points = new HashMap<>();
        final Set<String> claimedCoupons = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
    }

    /** A topic: records kept in version order. */
    static final class Topic {
        int version;
        final List<JsonObject> records = new ArrayList<>();
    }

    final JsonObject seed;
    final Map<String, JsonObject> restaurants = new LinkedHashMap<>();
    final Map<String, JsonObject> locations = new LinkedHashMap<>();
    final Map<String, String> locationOwner = new HashMap<>();
    final Map<String, Integer> stock = new HashMap<>();
    final Map<String, User> usersByName = new HashMap<>();
    final Map<String, Topic> topics = new HashMap<>();
    final Map<String, JsonObject> tables = new HashMap<>();
    final Map<String, JsonObject> pointers = new HashMap<>();
    final List<JsonObject> orders = new ArrayList<>();
    final List<JsonObject> reviews = new ArrayList<>();
    final List<JsonObject> reservations = new ArrayList<>();
    final Map<String, JsonObject> transactions = new HashMap<>();
    final Map<String, String> outbox = new HashMap<>();
    final Map<String, String> pendingCodes = new HashMap<>();
    final Map<String, Double> donations = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final List<JsonObject> suggestions = new ArrayList<>();
    final Random random = new Random();
    int counter = 1000, stockVersion = 1;

    private Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement r : Json.array(seed, "restaurants")) {
            JsonObject rest = r.getAsJsonObject();
            restaurants.put(Json.str(rest, "rId"), rest);
            for (JsonElement l : Json.array(rest, "locations")) {
                locations.put(Json.str(l.getAsJsonObject(), "id"), l.getAsJsonObject());
                locationOwner.put(Json.str(l.getAsJsonObject(), "id"), Json.str(rest, "rId"));
            }
            for (Map.Entry<String, JsonElement> s : Json.object(Json.object(rest, "menu"), "stock").entrySet()) {
                stock.put(s.getKey(), s.getValue().getAsInt());
            }
        }
    }

    /** Reads the seed from the given file, else from the class path, else from stubs/backend/. */
    static Store load(String path) throws IOException {
        if (path != null) {
            return new Store(JsonParser.parseString(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) {
            return load(new File("stubs/backend/seed.json").getPath());
        }
        try {
            return new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } finally {
            in.close();
        }
    }

    String newId(String prefix) {
        return prefix + (++counter);
    }

    // ---- users and tokens ----

    User newUser(String email) {
        User u = new User();
        u.id = newId("u");
        u.email = email;
        u.historyTopic = "H-" + u.id;
        issueToken(u, email != null ? email : u.id);
        return u;
    }

    /** Issues a new session: username and access token, the old token stops working. */
    void issueToken(User u, String username) {
        if (u.username != null) usersByName.remove(u.username);
        u.username = username;
        u.token = UUID.randomUUID().toString();
        usersByName.put(username, u);
    }

    User byEmail(String email) {
        for (User u : usersByName.values()) {
            if (email != null && email.equalsIgnoreCase(u.email) && !u.merchant) return u;
        }
        return null;
    }

    User byId(String id) {
        for (User u : usersByName.values()) {
            if (u.id.equals(id)) return u;
        }
        return null;
    }

    /** The user of hip_username/hip_token, or null when none is sent or it is wrong. */
    User optUser(BackendServer.Req r) {
        User u = r.hipUser == null ? null : usersByName.get(r.hipUser);
        if (u == null && r.hipUser != null) {
            // A guest after checkout signs its calls with its own login and the pending token.
            for (User g : usersByName.values()) {
                if (g.guest && r.hipUser.equals(g.login)) u = g;
            }
        }
        return u != null && u.token.equals(r.hipToken) ? u : null;
    }

    /**
     * The user of hip_username/hip_token; a missing token is a SECURITY error, one the server no
     * longer knows (a new sign-in issued another) an AUTHENTICATION error.
     */
    User user(BackendServer.Req r) throws Fail {
        User u = optUser(r);
        if (u == null) {
            throw r.hipUser == null ? new Fail(BackendServer.SECURITY, "Not logged in")
                    : new Fail(BackendServer.AUTHENTICATION, "Invalid or expired token");
        }
        return u;
    }

    void removeUser(User u) {
        usersByName.remove(u.username);
    }

    String sendCode(String to) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        outbox.put(to, code);
        return code;
    }

    JsonObject profile(User u) {
        JsonArray fav = new JsonArray();
        for (String f : u.favourites) {
            String[] p = f.split("/");
            fav.add(Json.obj("rId", p[0], "lId", p[1]));
        }
        JsonArray addrs = new JsonArray();
        for (JsonObject a : u.addresses) addrs.add(a);
        return Json.obj("FN", u.fn, "LN", u.ln, "Email", u.email, "AId", u.avatarId, "DelAddrs", addrs, "Fav", fav,
                "defAdd", u.defAdd, "phoneNo", u.phoneNo, "intPhoneNo", u.intPhoneNo, "valPhone", u.valPhone,
                "valEmail", u.valEmail, "notifByEmail", u.notifByEmail);
    }

    /** The session answer of the login calls (SessionAdapter / UserParser / LoginResultParser). */
    JsonObject session(User u, boolean justCreated) {
        return Json.obj("ServerUsername", u.username, "ServerAccessToken", u.token, "accessToken", u.token,
                "HistoryTopic", u.historyTopic, "AccProfile", profile(u), "TableTopic", u.tableTopic,
                "TableOrderType", u.tableTopic != null ? u.tableOrderType : null,
                // bit 17 of the flags (data generated) tells the app that the account-data export is ready
                "flags", "generated".equals(u.accountDataState) ? u.flags | 1 << 17 : u.flags,
                "justCreated", justCreated, "isGuestUser", u.guest, "isMerchantUser", u.merchant,
                "merchantUserId", u.merchant ? u.id : null, "userId", u.id);
    }

    int[] points(User u, String rId) {
        int[] p = u.points.get(rId);
        if (p == null) {
            p = new int[2];
            u.points.put(rId, p);
        }
        return p;
    }

    // ---- topics ----

    Topic topic(String tid) {
        Topic t = topics.get(tid);
        if (t == null) {
            t = new Topic();
            topics.put(tid, t);
        }
        return t;
    }

    /** Appends a record; its version is the topic's next one. */
    int post(String tid, String kind, String desc, String session) {
        Topic t = topic(tid);
        t.version++;
        t.records.add(Json.obj("kind", kind, "desc", desc, "version", t.version,
                "session", session == null ? "server" : session, "createDate", System.currentTimeMillis(), "tid", tid));
        return t.version;
    }

    /** Orders whose due time has passed are closed, and their owner's history topic is told. */
    void progress() {
        long now = System.currentTimeMillis();
        for (JsonObject o : orders) {
            if (Json.num(o, "state") == 0 && Json.num(o, "estDelDate") <= now) {
                o.addProperty("state", 1);
                o.addProperty("updated", now);
                if (Json.str(o, "historyTopic") != null) {
                    post(Json.str(o, "historyTopic"), "History.orderProcessed", Json.obj("oId", Json.str(o, "oId"), "rId", Json.str(o, "rId"),
                            "oRId", o.get("restOrderId"), "oSt", 1, "pf", o.get("packagingFee"), "dfv", Json.num(Json.object(o, "deliveryFee"), "fee"),
                            "delAreaId", Json.str(o, "deliveryAreaId"), "trans", Json.arr(java.util.Collections.singletonList(o.get("trs")))).toString(), null);
                }
            }
        }
    }

    // ---- restaurants ----

    JsonObject restaurant(String rId) throws Fail {
        JsonObject r = rId == null ? null : restaurants.get(rId);
        if (r == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown restaurant " + rId);
        return r;
    }

    JsonObject location(String lId) throws Fail {
        JsonObject l = lId == null ? null : locations.get(lId);
        if (l == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown location " + lId);
        return l;
    }

    JsonObject item(JsonObject rest, String itemId) {
        for (JsonElement s : Json.array(Json.object(rest, "menu"), "sections")) {
            for (JsonElement i : Json.array(s.getAsJsonObject(), "items")) {
                if (Json.str(i.getAsJsonObject(), "id").equals(itemId)) return i.getAsJsonObject();
            }
        }
        return null;
    }

    /** The restaurant's and the location's own flags with the service-type bits (Venue2.VenueCapability) of the location's order types. */
    static int capabilities(JsonObject rest, JsonObject location) {
        int[] bits = {0, 1 << 3, 1 << 4, 1 << 29, 1 << 5, 1 << 15};
        int flags = (int) Json.num(rest, "flags") | (int) Json.num(location, "flags");
        for (JsonElement t : Json.array(location, "orderTypes")) flags |= bits[t.getAsInt()];
        return flags;
    }

    static boolean offers(JsonObject location, int orderType) {
        for (JsonElement t : Json.array(location, "orderTypes")) {
            if (t.getAsInt() == orderType) return true;
        }
        return false;
    }

    /** Ray casting over the zone's polygon of [lat, lng] points. */
    static boolean inZone(JsonObject zone, double lat, double lng) {
        JsonArray poly = Json.array(zone, "polygon");
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = poly.get(i).getAsJsonArray().get(0).getAsDouble(), xi = poly.get(i).getAsJsonArray().get(1).getAsDouble();
            double yj = poly.get(j).getAsJsonArray().get(0).getAsDouble(), xj = poly.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    static JsonObject zoneAt(JsonObject location, double lat, double lng) {
        for (JsonElement z : Json.array(location, "zones")) {
            if (inZone(z.getAsJsonObject(), lat, lng)) return z.getAsJsonObject();
        }
        return null;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    double[] rating(String rId) {
        double sum = 0;
        int n = 0;
        for (JsonObject rv : reviews) {
            if (rId.equals(Json.str(rv, "restId"))) {
                sum += Json.num(rv, "rating");
                n++;
            }
        }
        return new double[]{n == 0 ? 0 : Json.money(sum / n), n};
    }

    int stockStatus(int qty) {
        return qty <= 0 ? 2 : qty <= 3 ? 1 : 0;
    }

    // ---- prices ----

    /** The priced selections of a table: per diner subtotals, packaging, and the lines. */
    static final class Bill {
        double sel, pack;
        final Map<String, Double> perDiner = new LinkedHashMap<>();
        final Map<String, Integer> qtyByItem = new LinkedHashMap<>();
        final List<JsonObject> diners = new ArrayList<>();
        final JsonArray products = new JsonArray();
    }

    /** Prices the client's selections JSON against the menu; unknown items or options are ILLEGAL_DATA. */
    Bill price(JsonObject rest, JsonElement selections) throws Fail {
        Bill bill = new Bill();
        if (selections == null || !selections.isJsonArray()) return bill;
        JsonObject options = Json.object(Json.object(rest, "menu"), "options");
        for (JsonElement d : selections.getAsJsonArray()) {
            JsonObject diner = d.getAsJsonObject();
            String dinerId = Json.str(diner, "id");
            double dinerSum = 0;
            for (JsonElement s : Json.array(diner, "s")) {
                JsonObject line = s.getAsJsonObject();
                if (Json.bool(line, "fbc")) continue;
                String itemId = Json.str(line, "itemId");
                JsonObject item = item(rest, itemId);
                if (item == null) throw new Fail(BackendServer.ILLEGAL_DATA, "Unknown menu item " + itemId);
                int qty = Math.max(1, (int) Json.num(line, "qty"));
                double unit = Json.num(item, "price");
                // as the app prices a line: the chosen size's price stands for the item's price,
                // each other option costs its price at that size (from its offset "of")
                int size = 0;
                for (JsonElement os : Json.array(line, "os")) {
                    JsonObject set = Json.object(options, Json.str(os.getAsJsonObject(), "id").split(";;")[0]);
                    JsonArray chosen = Json.array(os.getAsJsonObject(), "s");
                    if (Json.num(set, "t") == 0 && chosen.size() > 0) {
                        for (int k = 0; k < Json.array(set, "os").size(); k++) {
                            JsonObject opt = Json.array(set, "os").get(k).getAsJsonObject();
                            if (opt.get("id").getAsInt() == chosen.get(0).getAsInt()) {
                                size = k;
                                unit = Json.array(opt, "ps").get(0).getAsDouble();
                            }
                        }
                    }
                }
                for (JsonElement os : Json.array(line, "os")) {
                    String setKey = Json.str(os.getAsJsonObject(), "id").split(";;")[0];
                    JsonObject set = Json.object(options, setKey);
                    JsonArray chosen = Json.array(os.getAsJsonObject(), "s");
                    if (set.size() == 0 || (set.has("maxSel") && chosen.size() > Json.num(set, "maxSel"))) {
                        throw new Fail(BackendServer.ILLEGAL_DATA, "Bad options " + setKey + " for " + itemId);
                    }
                    for (JsonElement c : chosen) {
                        JsonObject opt = null;
                        for (JsonElement o : Json.array(set, "os")) {
                            if (o.getAsJsonObject().get("id").getAsInt() == c.getAsInt()) opt = o.getAsJsonObject();
                        }
                        if (opt == null) throw new Fail(BackendServer.ILLEGAL_DATA, "Unknown option " + c + " in " + setKey);
                        JsonArray ps = Json.array(opt, "ps");
                        int at = size - (int) Json.num(opt, "of");
                        if (Json.num(set, "t") != 0 && ps.size() > 0 && at >= 0) unit += ps.get(Math.min(at, ps.size() - 1)).getAsDouble();
                    }
                }
                dinerSum += unit * qty;
                bill.pack += Json.num(item, "packFee") * qty;
                Integer had = bill.qtyByItem.get(itemId);
                bill.qtyByItem.put(itemId, (had == null ? 0 : had) + qty);
                bill.products.add(Json.obj("name", Json.str(item, "name"), "id", itemId, "price", Json.money(unit),
                        "brand", Json.str(rest, "name"), "variant", "", "quantity", qty));
            }
            bill.perDiner.put(dinerId, Json.money(dinerSum));
            bill.diners.add(diner);
            bill.sel += dinerSum;
        }
        bill.sel = Json.money(bill.sel);
        return bill;
    }

    /** Stock issues of a bill: one {itemId, qty} per item ordered beyond what is left. */
    JsonArray stockIssues(Bill bill) {
        JsonArray issues = new JsonArray();
        for (Map.Entry<String, Integer> e : bill.qtyByItem.entrySet()) {
            Integer left = stock.get(e.getKey());
            if (left != null && left < e.getValue()) {
                issues.add(Json.obj("itemId", e.getKey(), "qty", String.valueOf(left)));
            }
        }
        return issues;
    }

    JsonObject coupon(String code) {
        for (JsonElement c : Json.array(seed, "coupons")) {
            if (Json.str(c.getAsJsonObject(), "code").equalsIgnoreCase(code)) return c.getAsJsonObject();
        }
        return null;
    }

    /** The advantage of a coupon on a subtotal; an unknown or expired code is an error. */
    double couponValue(JsonObject coupon, String code, double subtotal) throws Fail {
        if (coupon == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown coupon " + code);
        if (Json.num(coupon, "expires") < System.currentTimeMillis()) throw new Fail(BackendServer.STALE_DATA, "Coupon expired");
        if (subtotal < Json.num(coupon, "minTotal")) {
            throw new Fail(BackendServer.ILLEGAL_DATA, "Coupon needs an order of " + Json.num(coupon, "minTotal"));
        }
        double v = coupon.has("percent") ? subtotal * Json.num(coupon, "percent") / 100 : Json.num(coupon, "amount");
        return Json.money(Math.min(v, subtotal));
    }

    /** The donation campaigns with their tiers and the share of the goal given so far. */
    JsonArray campaigns() {
        JsonArray list = new JsonArray();
        for (JsonElement c : Json.array(seed, "campaigns")) {
            JsonObject s = c.getAsJsonObject();
            JsonArray tiers = new JsonArray();
            for (JsonElement t : Json.array(s, "tiers")) {
                tiers.add(Json.obj("name", Json.str(t.getAsJsonObject(), "name"), "amount", Json.num(t.getAsJsonObject(), "price"),
                        "priceFormatted", String.format(java.util.Locale.US, "%.2f", Json.num(t.getAsJsonObject(), "price"))));
            }
            Double given = donations.get(Json.str(s, "id"));
            list.add(Json.obj("id", Json.str(s, "id"), "title", Json.str(s, "title"), "subtitle", Json.str(s, "subtitle"),
                    "progress", Math.min(1, (given == null ? 0 : given) / Json.num(s, "goal")), "descLong", Json.str(s, "descLong"),
                    "descShort", Json.str(s, "descShort"), "imageUrl", Json.str(s, "imageUrl"), "donationTiersTitle", Json.str(s, "tiersTitle"),
                    "donationTiersSubtitle", Json.str(s, "tiersSubtitle"), "infoText", Json.str(s, "infoText"), "donationTiers", tiers));
        }
        return list;
    }
}
