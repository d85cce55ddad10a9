/*
 * Part of the backend stand-in (see BackendServer): restaurants, branches, service areas, search,
 * codes and tables, menus with their options, stocks and language packs, reservations, hotels.
 */
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class PlaceCalls {

    private static final double SEARCH_KM = 30;

    private final Store store;

    /** The service mask's bit for an area no place serves (the app's ServiceFlags.NO_SERVICE). */
    private static final int NO_SERVICE = 2;

    PlaceCalls(BackendServer server, final Store store) {
        this.store = store;
        // Each menu section and each options set has its topic, filled once at start.
        for (JsonObject rest : store.restaurants.values()) {
            String rId = Json.str(rest, "rId");
            for (JsonElement s : Json.array(Json.object(rest, "menu"), "sections")) {
                store.post(sectionTopic(rId, s.getAsJsonObject()), "Menu.setSection", sectionRecord(rest, s.getAsJsonObject()).toString(), null);
            }
            store.post("O-" + rId, "Menu.setOptions", Json.object(Json.object(rest, "menu"), "options").toString(), null);
        }

        server.on("Misc", "checkServiceArea", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                double lat = r.num("lat", Double.NaN), lng = r.num("lng", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(BackendServer.VALIDATION, "Missing lat/lng");
                JsonArray types = new JsonArray();
                String areaId = null, name = null;
                boolean delivery = false, pickup = false, reservations = false;
                for (Map.Entry<String, JsonObject> l : store.locations.entrySet()) {
                    JsonObject zone = Store.zoneAt(l.getValue(), lat, lng);
                    if (zone != null && Store.offers(l.getValue(), 1) && !delivery) {
                        delivery = true;
                        areaId = Json.str(zone, "id");
                        name = Json.str(zone, "name");
                    }
                    pickup |= Store.offers(l.getValue(), 2) && near(l.getValue(), lat, lng, 10);
                    reservations |= Store.offers(l.getValue(), 5) && near(l.getValue(), lat, lng, 10);
                }
                if (delivery) types.add("delivery");
                if (pickup) types.add("pickup");
                if (reservations) types.add("reservations");
                return Json.obj("id", areaId == null ? "" : areaId,
                        "title", delivery ? "We deliver to " + name : pickup ? "Pick up nearby" : "Not in your area yet",
                        "details", types.size() + " service(s) here", "flags", types.size() == 0 ? NO_SERVICE : 0, "serviceTypes", types);
            }
        });
        server.on("Misc", "suggestRestaurant", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                store.suggestions.add(Json.obj("restName", r.need("restName"), "userId", r.p("userId"), "lat", r.p("lat"), "lng", r.p("lng"), "city", r.p("city")));
                return UserCalls.yes(true);
            }
        });
        server.on("Misc", "registerEmailNotification", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                if (!r.need("email").contains("@")) throw new Fail(BackendServer.VALIDATION, "Invalid e-mail address");
                store.suggestions.add(Json.obj("notify", r.p("email"), "lat", r.p("lat"), "lng", r.p("lng"), "city", r.p("city")));
                return UserCalls.yes(true);
            }
        });

        // ---- search ----
        server.on("Search", "nearBy", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                final double lat = r.num("lat", Double.NaN), lng = r.num("lng", Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(BackendServer.VALIDATION, "Missing lat/lng");
                int orderType = r.integer("orderType", 0);
                // 0,0 is the app's search without a known place (the reservation branches): no distance limit
                double km = r.p("rId") != null || (lat == 0 && lng == 0) ? Double.MAX_VALUE : r.num("km", SEARCH_KM) > 0 ? r.num("km", SEARCH_KM) : SEARCH_KM;
                List<JsonObject> found = new ArrayList<>();
                for (Map.Entry<String, JsonObject> e : store.locations.entrySet()) {
                    JsonObject l = e.getValue();
                    JsonObject rest = store.restaurants.get(store.locationOwner.get(e.getKey()));
                    if (r.p("rId") != null && !r.p("rId").equals(Json.str(rest, "rId"))) continue;
                    if (orderType > 0 && !Store.offers(l, orderType)) continue;
                    if (r.flag("checkDeliveryToLocation") && orderType == 1 && Store.zoneAt(l, lat, lng) == null) continue;
                    double dist = Store.km(lat, lng, Json.num(l, "lat"), Json.num(l, "long"));
                    if (dist > km) continue;
                    found.add(branch(rest, l, dist));
                }
                Collections.sort(found, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        return Double.compare(Json.num(a, "dist"), Json.num(b, "dist"));
                    }
                });
                return Json.obj("locations", Json.arr(found));
            }
        });
        server.on("Search", "menuItemsNearBy", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String text = r.need("search").toLowerCase(Locale.ROOT);
                double lat = r.num("lat", 0), lng = r.num("lng", 0);
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> e : store.locations.entrySet()) {
                    JsonObject l = e.getValue();
                    if (!near(l, lat, lng, SEARCH_KM)) continue;
                    JsonObject rest = store.restaurants.get(store.locationOwner.get(e.getKey()));
                    // A cloud tag is one of the restaurant's cuisines: it finds all of its dishes.
                    String cuisines = "";
                    for (String c : Json.str(rest, "cuisines").split(";")) cuisines += " " + cuisineName(c);
                    for (JsonElement s : Json.array(Json.object(rest, "menu"), "sections")) {
                        for (JsonElement i : Json.array(s.getAsJsonObject(), "items")) {
                            JsonObject item = i.getAsJsonObject();
                            String words = Json.str(s.getAsJsonObject(), "name") + " " + Json.str(item, "name") + " " + Json.str(item, "desc") + cuisines;
                            if (words.toLowerCase(Locale.ROOT).contains(text)) {
                                list.add(Json.obj("ItemId", Json.str(item, "id"), "Name", Json.str(item, "name"), "Description", Json.str(item, "desc"),
                                        "Image", Json.str(item, "image"), "RestId", Json.str(rest, "rId"), "LocId", e.getKey(),
                                        "RestLogo", Json.str(rest, "logoPath"), "RestLogoSquare", Json.str(rest, "squareLogo"),
                                        "Price", Json.num(item, "price"), "Lat", Json.num(l, "lat"), "Lng", Json.num(l, "long")));
                            }
                        }
                    }
                }
                return list;
            }
        });
        server.on("Search", "cloudTags", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                double lat = r.num("lat", 0), lng = r.num("lng", 0);
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (JsonObject rest : store.restaurants.values()) {
                    boolean near = false;
                    for (JsonElement l : Json.array(rest, "locations")) near |= near(l.getAsJsonObject(), lat, lng, SEARCH_KM);
                    if (!near) continue;
                    for (String c : Json.str(rest, "cuisines").split(";")) {
                        counts.put(c, counts.containsKey(c) ? counts.get(c) + 1 : 1);
                    }
                }
                JsonArray tags = new JsonArray();
                for (Map.Entry<String, Integer> c : counts.entrySet()) {
                    tags.add(Json.obj("tn", c.getKey(), "tw", c.getValue(), "cn", "cuisine", "dtn", cuisineName(c.getKey()), "fl", 0));
                }
                return tags;
            }
        });

        // ---- restaurants ----
        server.on("Rest", "getInfo", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                if (r.p("rId") == null && r.p("code") != null) return restaurantJson(resolve(r.p("code"), null).rest);
                return restaurantJson(store.restaurant(r.need("rId")));
            }
        });
        server.on("Rest", "getInfos", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonArray list = new JsonArray();
                for (String id : r.need("rIds").split(";")) {
                    if (store.restaurants.containsKey(id.trim())) list.add(restaurantJson(store.restaurants.get(id.trim())));
                }
                return list;
            }
        });
        server.on("Rest", "recommendNewRestaurants", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                List<String> pool = Arrays.asList(r.p("fromPool", "").split(","));
                JsonArray list = new JsonArray();
                for (String id : store.restaurants.keySet()) {
                    if (!pool.contains(id)) list.add(Json.obj("id", id));
                }
                return list;
            }
        });
        server.on("Hotel", "getInfo", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String code = r.need("codeId");
                for (JsonElement h : Json.array(store.seed, "hotels")) {
                    JsonObject hotel = h.getAsJsonObject();
                    boolean match = code.equalsIgnoreCase(Json.str(hotel, "code"));
                    for (JsonElement l : Json.array(hotel, "locations")) match |= code.equalsIgnoreCase(Json.str(l.getAsJsonObject(), "code"));
                    if (match) {
                        JsonObject answer = hotel.deepCopy();
                        answer.remove("code");
                        return answer;
                    }
                }
                throw new Fail(BackendServer.NOT_FOUND, "Unknown hotel code " + code);
            }
        });

        // ---- codes and tables ----
        server.on("Topic", "claimCode", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Claim c = resolve(r.need("codeId"), r.p("tableCodeId"));
                JsonObject rest = c.rest;
                String rId = Json.str(rest, "rId");
                double[] rating = store.rating(rId);
                JsonObject code = Json.obj("topicId", c.table != null ? Json.str(c.table, "tTopicId") : "R-" + rId,
                        "restReturned", r.integer("ppv", -1) != (int) Json.num(rest, "pubVer"), "restId", rId, "restName", Json.str(rest, "name"),
                        "locId", c.location == null ? "" : Json.str(c.location, "id"), "menuId", "M-" + rId, "codeName", c.name,
                        "website", Json.str(rest, "website"), "androidMinAppVersion", Json.str(rest, "androidMinAppVersion"),
                        "reviewAvg", rating[0], "reviewCount", (int) rating[1]);
                if (c.table != null) {
                    code.add("userTable", Json.obj("name", Json.str(c.table, "name"), "tTopicId", Json.str(c.table, "tTopicId"),
                            "orderType", c.table.get("type"), "organizerId", Json.str(c.table, "organizerId")));
                }
                JsonObject location = c.location != null ? c.location : Json.array(rest, "locations").get(0).getAsJsonObject();
                JsonObject restInfo = Json.obj("phone", Json.str(rest, "phone"), "pubVer", (long) Json.num(rest, "pubVer"),
                        "addrStreet", Json.str(location, "sr") + " " + Json.str(location, "sNr"), "addrCity", Json.str(location, "ct"),
                        "addrState", Json.str(location, "st"), "addrZip", Json.str(location, "zip"), "addrCountry", Json.str(location, "cty"),
                        "flags", (int) Json.num(rest, "flags"), "flags1", (int) Json.num(rest, "flags1"), "cuisines", Json.str(rest, "cuisines"),
                        "mapPin", mapPin(rest), "menuLang", Json.str(rest, "menuLang"), "currency", Json.str(rest, "currency"),
                        "hasLogin", Json.bool(rest, "hasLogin"), "pointsForUnit", (int) Json.num(rest, "pointsForUnit"),
                        "pointsFromUnit", (int) Json.num(rest, "pointsFromUnit"), "pickupLeadTime", (int) Json.num(rest, "pickupLeadTime"),
                        "tz", Json.str(rest, "tz"), "paymentServiceType", (int) Json.num(rest, "paymentServiceType"));
                JsonArray sections = new JsonArray();
                for (JsonElement s : Json.array(Json.object(rest, "menu"), "sections")) {
                    JsonObject sec = s.getAsJsonObject();
                    String topic = sectionTopic(rId, sec);
                    // the skeleton holds none of the topic's records: the app asks for all of them
                    sections.add(Json.obj("key", Json.str(sec, "id"), "topic", topic, "name", Json.str(sec, "name"),
                            "desc", Json.str(sec, "desc"), "version", 0, "hL", false));
                }
                JsonObject restMeta = Json.obj("color0", Json.str(rest, "c0"), "color1", Json.str(rest, "c1"), "c0Light", false,
                        "bgPath", Json.str(rest, "bgPath"), "logoPath", Json.str(rest, "logoPath"), "logoSquarePath", Json.str(rest, "squareLogo"),
                        "lc0", Json.str(rest, "c0"), "lc1", Json.str(rest, "c1"));
                JsonArray locations = new JsonArray();
                for (JsonElement l : Json.array(rest, "locations")) {
                    if (c.location == null || c.location == l) locations.add(locationJson(l.getAsJsonObject()));
                }
                return Json.obj("code", code, "rest", restInfo, "menuMeta", Json.obj("sections", sections, "optionsTopic", "O-" + rId),
                        "restMeta", restMeta, "locations", locations);
            }
        });
        server.on("Rest", "createVirtualTable", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Claim c = resolve(r.need("code"), null);
                if (c.location == null) throw new Fail(BackendServer.ILLEGAL_DATA, "The code names no branch");
                int orderType = r.integer("orderType", 4);
                // No order type chosen (0): the table takes the first one the branch offers.
                if (orderType == 0) orderType = Json.array(c.location, "orderTypes").get(0).getAsInt();
                if (!Store.offers(c.location, orderType)) throw new Fail(BackendServer.ILLEGAL_DATA, "Order type not offered here");
                User u = store.optUser(r);
                String tableId = store.newId("VT");
                JsonObject table = Json.obj("tableId", tableId, "name", r.p("name", tableId), "type", orderType,
                        "created", System.currentTimeMillis(), "geoLat", r.num("lat", Json.num(c.location, "lat")),
                        "geoLng", r.num("lng", Json.num(c.location, "long")), "tTopicId", "T-" + tableId,
                        "organizerId", u == null ? null : u.id, "lId", Json.str(c.location, "id"), "rId", Json.str(c.rest, "rId"));
                store.tables.put("T-" + tableId, table);
                store.topic("T-" + tableId);
                if (u != null && r.flag("associate")) {
                    u.tableTopic = "T-" + tableId;
                    u.tableOrderType = orderType;
                }
                JsonObject answer = table.deepCopy();
                answer.remove("organizerId");
                answer.remove("lId");
                answer.remove("rId");
                return Json.obj("table", answer);
            }
        });
        server.on("Rest", "getPointer", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String topic = r.need("tTopicId");
                JsonObject location = store.location(r.need("locationId"));
                String code;
                do {
                    // An invitation code carries the "02" type marker and is longer than a table
                    // code, as the app routes it (TableHandler, after TableCodeHandler).
                    code = "02" + (100000000000L + (long) (store.random.nextDouble() * 900000000000L));
                } while (store.pointers.containsKey(code));
                int flags = (r.flag("requirePayment") ? 1 : 0) | (r.flag("organizerIsTreating") ? 2 : 0);
                JsonObject pointer = Json.obj("id", code, "reqId", r.need("id"), "reqTableId", r.p("tableId"), "reqMainCode", r.p("mainCode"),
                        "reqTimestamp", r.p("tableTimestamp", String.valueOf(System.currentTimeMillis())), "reqTopicId", topic,
                        "reqFirstName", r.p("firstName", ""), "reqLastName", r.p("lastName", ""), "reqAvatarId", r.p("avatarId", ""),
                        "locationId", Json.str(location, "id"), "locationName", Json.str(location, "n"),
                        "orderType", r.integer("orderType", 4), "tableFlags", flags,
                        "tableLat", r.num("lat", Json.num(location, "lat")), "tableLng", r.num("lng", Json.num(location, "long")),
                        "invTs", System.currentTimeMillis(), "operation", 1, "couponCode", r.p("couponCode"));
                store.pointers.put(code, pointer);
                if (!store.tables.containsKey(topic)) {
                    store.tables.put(topic, Json.obj("tableId", r.p("tableId", code), "name", r.p("tableId", code), "type", r.integer("orderType", 4),
                            "tTopicId", topic, "organizerId", r.p("id"), "lId", Json.str(location, "id"), "rId", store.locationOwner.get(Json.str(location, "id"))));
                }
                // The invitation is the short-link host's link to its code, URL-encoded as the app decodes it.
                return Json.obj("pointerCode", URLEncoder.encode("https://short.example/" + code, StandardCharsets.UTF_8));
            }
        });
        server.on("Rest", "getMergeCode", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject pointer = store.pointers.get(r.need("code"));
                if (pointer == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown code " + r.p("code"));
                long invTs = (long) r.num("invTs", 0);
                if (invTs > 0 && invTs < (long) Json.num(pointer, "invTs")) throw new Fail(BackendServer.STALE_DATA, "The invitation was renewed");
                JsonObject data = pointer.deepCopy();
                User u = store.optUser(r);
                if (u != null) {
                    data.addProperty("graId", u.id);
                    data.addProperty("graFirstName", u.fn);
                    data.addProperty("graLastName", u.ln);
                    data.addProperty("graTopicId", u.tableTopic);
                    data.addProperty("graTimestamp", String.valueOf(System.currentTimeMillis()));
                }
                data.add("members", Json.arr(members(Json.str(pointer, "reqTopicId"))));
                String couponCode = Json.str(pointer, "couponCode");
                JsonObject coupon = couponCode == null ? null : store.coupon(couponCode);
                if (coupon != null) {
                    data.add("coupon", Json.obj("id", Json.str(coupon, "id"), "name", Json.str(coupon, "name"), "desc", Json.str(coupon, "desc"),
                            "expDate", (long) Json.num(coupon, "expires"), "flags", 0, "maxClaim", 1, "members", Json.arr(members(Json.str(pointer, "reqTopicId")))));
                    data.addProperty("couponRequiresUser", Json.bool(coupon, "firstClaimOnly"));
                }
                return Json.obj("codeData", data);
            }
        });
        server.on("Rest", "storeTableTopic", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                store.location(r.need("lId"));
                String topic = r.need("tId");
                User u = store.optUser(r);
                if (u != null) {
                    u.tableTopic = topic;
                    u.tableOrderType = r.integer("orderType", 4);
                }
                if (!store.tables.containsKey(topic)) {
                    store.tables.put(topic, Json.obj("tableId", topic, "name", topic, "type", r.integer("orderType", 4), "tTopicId", topic,
                            "organizerId", u == null ? null : u.id, "lId", r.p("lId"), "rId", r.p("rId")));
                }
                return UserCalls.yes(true);
            }
        });
        server.on("Rest", "makeReservation", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject location = store.location(r.need("locId"));
                JsonObject rest = store.restaurant(r.p("restId", store.locationOwner.get(r.p("locId"))));
                int people = r.integer("pcount", 0);
                long when = (long) r.num("resDate", 0);
                r.need("fn");
                r.need("phone");
                boolean ok = Store.offers(location, 5) && people > 0 && when > System.currentTimeMillis()
                        && open(Json.str(location, "op"), Json.str(rest, "tz"), when);
                if (ok) {
                    int taken = 0;
                    for (JsonObject res : store.reservations) {
                        if (Json.str(res, "locId").equals(r.p("locId")) && Math.abs((long) Json.num(res, "resDate") - when) < 2 * 3600 * 1000L) {
                            taken += (int) Json.num(res, "pcount");
                        }
                    }
                    ok = taken + people <= Json.num(location, "seats");
                }
                if (ok) {
                    store.reservations.add(Json.obj("id", store.newId("res"), "locId", r.p("locId"), "resDate", when, "pcount", people,
                            "fn", r.p("fn"), "ln", r.p("ln"), "phone", r.p("phone"), "email", r.p("email"), "spinstr", r.p("spinstr")));
                }
                return Json.obj("responseText", String.valueOf(ok));
            }
        });

        // ---- menus ----
        server.on("Menu", "getMenuContent", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject rest = store.restaurant(r.need("restId"));
                JsonObject options = Json.object(Json.object(rest, "menu"), "options");
                JsonArray categs = new JsonArray();
                for (JsonElement s : Json.array(Json.object(rest, "menu"), "sections")) {
                    JsonObject sec = s.getAsJsonObject();
                    JsonArray items = new JsonArray();
                    for (JsonElement i : Json.array(sec, "items")) {
                        JsonObject entry = entry(i.getAsJsonObject(), "description");
                        JsonObject opts = new JsonObject();
                        for (JsonElement k : Json.array(i.getAsJsonObject(), "opts")) opts.add(k.getAsString(), options.get(k.getAsString()));
                        entry.add("options", opts);
                        items.add(entry);
                    }
                    categs.add(Json.obj("id", Json.str(sec, "id"), "name", Json.str(sec, "name"), "type", 3, "hL", false, "items", items));
                }
                return Json.obj("isDraft", false, "categs", categs);
            }
        });
        server.on("Menu", "getPublishedItems", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject rest = store.restaurant(r.need("rId"));
                JsonObject items = new JsonObject();
                // The app sends an empty list as an empty string: no items then.
                for (String id : r.p("ids", "").split("\\|")) {
                    JsonObject item = store.item(rest, id.trim());
                    if (item != null) {
                        // with its option sets, as the menu gives them, for an order's options
                        JsonObject entry = entry(item, "description");
                        JsonObject opts = new JsonObject();
                        for (JsonElement k : Json.array(item, "opts")) {
                            opts.add(k.getAsString(), Json.object(Json.object(rest, "menu"), "options").get(k.getAsString()));
                        }
                        entry.add("options", opts);
                        items.add(id.trim(), entry);
                    }
                }
                return Json.obj("items", items, "wines", new JsonObject());
            }
        });
        server.on("Menu", "getMenuStocks", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject rest = store.restaurant(r.need("rId"));
                if (r.p("lId") != null) store.location(r.p("lId"));
                JsonArray stocks = new JsonArray();
                for (Map.Entry<String, Integer> s : store.stock.entrySet()) {
                    if (store.item(rest, s.getKey()) != null) {
                        stocks.add(Json.obj("id", s.getKey(), "itemId", s.getKey(), "qty", s.getValue(), "status", store.stockStatus(s.getValue()), "flags", 0));
                    }
                }
                return Json.obj("version", store.topic(Json.str(rest, "rId") + "-" + r.p("lId") + "-enduser").version, "stocks", stocks);
            }
        });
        server.on("Menu", "getLanguagePack", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject rest = store.restaurant(r.need("restId"));
                String lang = r.need("lang"), type = r.need("type"), pack = r.p("packId", "");
                if (!Json.array(store.seed, "languages").contains(new JsonPrimitive(lang))) throw new Fail(BackendServer.NOT_FOUND, "No language " + lang);
                JsonObject dictionary = Json.object(Json.object(rest, "translations"), lang);
                // Texts go under the keys the app reads: a section's or item's id and "id#desc"
                // (menu and section packs), a set's key and "key#optionId" (the options pack).
                Map<String, String> texts = new LinkedHashMap<>();
                JsonObject menu = Json.object(rest, "menu");
                if ("opts".equals(type)) {
                    for (Map.Entry<String, JsonElement> set : Json.object(menu, "options").entrySet()) {
                        texts.put(set.getKey(), Json.str(set.getValue().getAsJsonObject(), "n"));
                        for (JsonElement o : Json.array(set.getValue().getAsJsonObject(), "os")) {
                            texts.put(set.getKey() + "#" + Json.str(o.getAsJsonObject(), "id"), Json.str(o.getAsJsonObject(), "n"));
                        }
                    }
                } else {
                    for (JsonElement s : Json.array(menu, "sections")) {
                        JsonObject sec = s.getAsJsonObject();
                        if ("menu".equals(type)) {
                            texts.put(Json.str(sec, "id"), Json.str(sec, "name"));
                            texts.put(Json.str(sec, "id") + "#desc", Json.str(sec, "desc"));
                        } else if (pack.isEmpty() || pack.equals(sectionTopic(Json.str(rest, "rId"), sec)) || pack.equals(Json.str(sec, "id"))) {
                            for (JsonElement i : Json.array(sec, "items")) {
                                texts.put(Json.str(i.getAsJsonObject(), "id"), Json.str(i.getAsJsonObject(), "name"));
                                texts.put(Json.str(i.getAsJsonObject(), "id") + "#desc", Json.str(i.getAsJsonObject(), "desc"));
                            }
                        }
                    }
                }
                JsonObject words = new JsonObject();
                for (Map.Entry<String, String> t : texts.entrySet()) {
                    String text = t.getValue();
                    if (text != null) words.addProperty(t.getKey(), dictionary.has(text) ? Json.str(dictionary, text) : text);
                }
                return Json.obj(pack.isEmpty() ? type : pack, words);
            }
        });
        server.on("Menu", "getSupportedLanguages", new BackendServer.Call() {
            public JsonElement answer(Req r) {
                return Json.array(store.seed, "languages");
            }
        });
    }

    /** What a code names: a restaurant, maybe a branch, maybe a table. */
    static final class Claim {
        JsonObject rest, location, table;
        String name;
    }

    /** Codes are branch codes, table codes (branch code + "-T" + table), pointer codes or restaurant ids. */
    Claim resolve(String code, String tableCode) throws Fail {
        Claim c = new Claim();
        c.name = code;
        JsonObject pointer = store.pointers.get(code);
        if (pointer != null) {
            c.table = store.tables.get(Json.str(pointer, "reqTopicId"));
            c.location = store.location(Json.str(pointer, "locationId"));
        } else if (store.restaurants.containsKey(code)) {
            c.rest = store.restaurants.get(code);
        } else {
            for (JsonObject l : store.locations.values()) {
                String lc = Json.str(l, "code");
                if (code.equalsIgnoreCase(lc)) {
                    c.location = l;
                } else if (code.toUpperCase(Locale.ROOT).startsWith(lc + "-T")) {
                    c.location = l;
                    tableCode = code.substring(lc.length() + 2);
                }
            }
            if (c.location == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown code " + code);
        }
        if (c.rest == null) c.rest = store.restaurants.get(store.locationOwner.get(Json.str(c.location, "id")));
        if (c.table == null && tableCode != null && !tableCode.isEmpty() && c.location != null) {
            // An invitation's code, as the table code, names the table it invites to.
            JsonObject invitation = store.pointers.get(tableCode);
            if (invitation != null) c.table = store.tables.get(Json.str(invitation, "reqTopicId"));
        }
        if (c.table == null && tableCode != null && !tableCode.isEmpty() && c.location != null) {
            if (!Json.array(c.location, "tables").contains(new JsonPrimitive(tableCode))) {
                throw new Fail(BackendServer.NOT_FOUND, "No table " + tableCode);
            }
            String topic = "T-" + Json.str(c.location, "id") + "-" + tableCode;
            c.table = store.tables.get(topic);
            if (c.table == null) {
                c.table = Json.obj("tableId", tableCode, "name", tableCode, "type", 4, "tTopicId", topic,
                        "lId", Json.str(c.location, "id"), "rId", Json.str(c.rest, "rId"));
                store.tables.put(topic, c.table);
            }
        }
        return c;
    }

    private List<String> members(String topic) {
        List<String> ids = new ArrayList<>();
        for (JsonObject rec : store.topic(topic).records) {
            if ("Table.join".equals(Json.str(rec, "kind"))) {
                String id = Json.str(Json.parse(Json.str(rec, "desc")).getAsJsonObject(), "id");
                if (id != null && !ids.contains(id)) ids.add(id);
            }
        }
        return ids;
    }

    static String sectionTopic(String rId, JsonObject section) {
        return "M-" + rId + "-" + Json.str(section, "id");
    }

    /** A Menu.setSection payload (MenuSectionAdapter). */
    static JsonObject sectionRecord(JsonObject rest, JsonObject section) {
        JsonArray content = new JsonArray();
        for (JsonElement i : Json.array(section, "items")) {
            JsonObject entry = entry(i.getAsJsonObject(), "desc");
            entry.add("opts", Json.array(i.getAsJsonObject(), "opts"));
            content.add(Json.obj("entry", entry));
        }
        return Json.obj("id", Json.str(section, "id"), "name", Json.str(section, "name"), "desc", Json.str(section, "desc"),
                "type", 3, "hL", false, "content", content);
    }

    /**
     * A menu entry; "type" (1 = dish) follows "id" because the parser applies the id there. The
     * base id, which stock entries are kept under, is the item's own id (the menu has no variants).
     */
    static JsonObject entry(JsonObject item, String descName) {
        return Json.obj("id", Json.str(item, "id"), "type", 1, "baseId", Json.str(item, "id"), "name", Json.str(item, "name"), "price", Json.str(item, "price"),
                descName, Json.str(item, "desc"), "image", Json.str(item, "image"), "packFee", Json.num(item, "packFee"), "flags", 0);
    }

    private String cuisineName(String id) {
        for (JsonElement c : Json.array(Json.object(store.seed, "cuisines"), "list")) {
            if (Json.str(c.getAsJsonObject(), "id").equals(id)) return Json.str(c.getAsJsonObject(), "n");
        }
        return id;
    }

    private static boolean near(JsonObject location, double lat, double lng, double km) {
        return Store.km(lat, lng, Json.num(location, "lat"), Json.num(location, "long")) <= km;
    }

    private static String mapPin(JsonObject rest) {
        return Json.str(rest, "name") + ";" + Json.str(rest, "c0");
    }

    /** Whether the weekly hours "1;open-close x7" (Monday first, hhmm) hold the time. */
    static boolean open(String weekly, String tz, long when) {
        String[] days = weekly.split(";");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz == null ? "UTC" : tz));
        cal.setTimeInMillis(when);
        String[] span = days[1 + (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7].split("-");
        int hhmm = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
        return hhmm >= Integer.parseInt(span[0]) && hhmm < Integer.parseInt(span[1]);
    }

    static JsonObject address(JsonObject l) {
        return Json.obj("sr", Json.str(l, "sr"), "sNr", Json.str(l, "sNr"), "ct", Json.str(l, "ct"), "st", Json.str(l, "st"),
                "cty", Json.str(l, "cty"), "zip", Json.str(l, "zip"), "lat", Json.num(l, "lat"), "long", Json.num(l, "long"));
    }

    /**
     * A delivery zone (ItemListAdapter): "i" is "3|from|fee|order|0|km;fee;name|minutes|fee", the parser
     * takes the fee from "minDel" and the minutes from "flags"; "shape" is "POLYGON|lat,lng;lat,lng;...".
     */
    static JsonObject zoneJson(JsonObject z, int order) {
        StringBuilder shape = new StringBuilder("POLYGON|");
        for (JsonElement p : Json.array(z, "polygon")) {
            if (shape.charAt(shape.length() - 1) != '|') shape.append(';');
            shape.append(p.getAsJsonArray().get(0).getAsDouble()).append(',').append(p.getAsJsonArray().get(1).getAsDouble());
        }
        double fee = Json.num(z, "fee");
        int minutes = (int) Json.num(z, "minutes");
        return Json.obj("id", Json.str(z, "id"), "i", "3|0|" + fee + "|" + order + "|0|100;" + fee + ";" + Json.str(z, "name") + "|" + minutes + "|" + fee,
                "d", Json.str(z, "name"), "dan", Json.str(z, "name"), "minDel", fee, "shape", shape.toString(), "flags", minutes);
    }

    static JsonArray zones(JsonObject l) {
        JsonArray del = new JsonArray();
        int order = 0;
        for (JsonElement z : Json.array(l, "zones")) del.add(zoneJson(z.getAsJsonObject(), order++));
        return del;
    }

    static JsonArray phones(JsonObject l) {
        JsonArray phones = new JsonArray();
        phones.add(Json.obj("name", "main", "no", Json.str(l, "phone")));
        return phones;
    }

    /** A branch of a restaurant (LocationListAdapter). */
    static JsonObject locationJson(JsonObject l) {
        return Json.obj("id", Json.str(l, "id"), "n", Json.str(l, "n"), "op", Json.str(l, "op"), "a", address(l),
                "delTimes", Json.str(l, "delTimes"), "phones", phones(l), "tags", Json.array(l, "orderTypes"), "del", zones(l),
                "f", Store.capabilities(null, l), "pickupLeadTime", 15, "minDelOrder", Json.num(l, "minDelOrder"), "code", Json.str(l, "code"), "schEx", new JsonArray());
    }

    /** A search hit (LocationListParser). */
    JsonObject branch(JsonObject rest, JsonObject l, double dist) {
        double[] rating = store.rating(Json.str(rest, "rId"));
        return Json.obj("rid", Json.str(rest, "rId"), "lId", Json.str(l, "id"), "n", Json.str(rest, "name"), "sln", Json.str(l, "n"),
                "code", Json.str(l, "code"), "dist", Math.round(dist * 1000) / 1000.0, "flags", Store.capabilities(rest, l),
                "pickupTime", (int) Json.num(rest, "pickupLeadTime"), "a", address(l), "phones", phones(l),
                "logoSPath", Json.str(rest, "squareLogo"), "oTime", Json.str(l, "op"), "dTime", Json.str(l, "delTimes"), "del", zones(l),
                "currency", Json.str(rest, "currency"), "minDelOrder", Json.num(l, "minDelOrder"), "tags", Json.array(l, "orderTypes"),
                "schEx", new JsonArray(), "cuisines", Json.str(rest, "cuisines"), "mapPin", mapPin(rest), "menuLang", Json.str(rest, "menuLang"),
                "reviewAvg", rating[0], "reviewCount", (int) rating[1]);
    }

    /** A restaurant (RestaurantAdapter). */
    static JsonObject restaurantJson(JsonObject rest) {
        JsonArray locations = new JsonArray();
        for (JsonElement l : Json.array(rest, "locations")) locations.add(locationJson(l.getAsJsonObject()));
        return Json.obj("rId", Json.str(rest, "rId"), "name", Json.str(rest, "name"), "logoPath", Json.str(rest, "logoPath"),
                "squareLogo", Json.str(rest, "squareLogo"), "c0", Json.str(rest, "c0"), "c1", Json.str(rest, "c1"),
                "cuisines", Json.str(rest, "cuisines"), "currency", Json.str(rest, "currency"), "flags", (int) Json.num(rest, "flags"),
                "flags1", (int) Json.num(rest, "flags1"), "hasLogin", Json.bool(rest, "hasLogin"), "locations", locations,
                "pointsForUnit", (int) Json.num(rest, "pointsForUnit"), "pointsFromUnit", (int) Json.num(rest, "pointsFromUnit"),
                "mapPin", mapPin(rest), "menuLang", Json.str(rest, "menuLang"), "pickupLeadTime", (int) Json.num(rest, "pickupLeadTime"),
                "tz", Json.str(rest, "tz"));
    }
}
