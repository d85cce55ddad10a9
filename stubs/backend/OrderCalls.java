/*
 * Part of the backend stand-in (see BackendServer): prices, discounts and coupons, checkout and
 * payment (cards, 3-D Secure, diner transactions), capacity, order history.
 */
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.Store.Bill;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class OrderCalls {

    /** One loyalty point is worth this much when spent. */
    private static final double POINT_VALUE = 0.10;
    private static final long SLOT_MS = 15 * 60 * 1000L;

    private final Store store;

    OrderCalls(BackendServer server, final Store store) {
        this.store = store;

        server.on("Order", "getCheckoutAuthoriseAmount", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Totals t = totals(r, store.optUser(r));
                return Json.obj("amount", t.total, "hasDelivery", t.orderType == 1);
            }
        });
        server.on("Order", "getDinerAuthoriseAmount", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Totals t = totals(r, store.optUser(r));
                return Json.el(String.valueOf(t.total));
            }
        });
        server.on("Order", "computeDiscountsAndCoupons", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Totals t = totals(r, store.optUser(r));
                JsonArray dscs = new JsonArray();
                for (Map.Entry<String, Double> d : t.discountByDiner.entrySet()) {
                    JsonObject discount = t.discount;
                    dscs.add(Json.obj("diner", d.getKey(), "name", Json.str(discount, "name"), "discount", Json.str(discount, "id"),
                            "discountValue", d.getValue(), "totalValue", t.bill.perDiner.get(d.getKey()), "discountType", (int) Json.num(discount, "type")));
                }
                JsonArray coupons = new JsonArray();
                for (JsonObject c : t.coupons) coupons.add(c);
                return Json.obj("dscs", dscs, "specialDscs", new JsonArray(), "coupons", coupons, "deliveryFee", Json.obj("fee", t.deliveryFee),
                        "deliveryAreaId", t.zone == null ? null : Json.str(t.zone, "id"));
            }
        });
        server.on("Order", "getLocationCapacity", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject location = store.location(r.p("locationId", r.p("lId")));
                int perSlot = Math.max(1, (int) Json.num(location, "ordersPerSlot"));
                long now = System.currentTimeMillis(), first = now - now % SLOT_MS;
                JsonArray load = new JsonArray();
                for (int bucket = 0; bucket < 16; bucket++) {
                    int taken = 0;
                    for (JsonObject o : store.orders) {
                        long due = (long) Json.num(o, "estDelDate");
                        if (Json.str(location, "id").equals(Json.str(o, "lId")) && due >= first + bucket * SLOT_MS && due < first + (bucket + 1) * SLOT_MS) taken++;
                    }
                    load.add(Json.obj("bucket", bucket, "capacity", Json.money(Math.max(0, 1 - (double) taken / perSlot)), "load", taken));
                }
                return Json.obj("load", load);
            }
        });

        // ---- coupons ----
        server.on("Coupon", "checkCoupon", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.optUser(r);
                String code = r.need("couponCode");
                JsonObject coupon = store.coupon(code);
                if (coupon != null && Json.bool(coupon, "firstClaimOnly") && r.flag("checkFirstClaim")) {
                    if (u == null) throw new Fail(BackendServer.SECURITY, "Log in to use this coupon");
                    if (u.claimedCoupons.contains(Json.str(coupon, "code"))) throw new Fail(BackendServer.DUPLICATE, "Coupon already used");
                }
                Totals t = totals(r, u);
                double adv = store.couponValue(coupon, code, t.bill.sel);
                JsonArray list = new JsonArray();
                list.add(couponJson(coupon, adv));
                return list;
            }
        });
        server.on("Coupon", "claimCouponCode", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject coupon = store.coupon(r.need("couponCode"));
                if (coupon == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown coupon");
                String diner = r.p("newDinerId", r.p("oldDinerId"));
                if (diner == null) throw new Fail(BackendServer.VALIDATION, "Missing diner");
                User u = store.optUser(r);
                if (u == null) u = store.byId(diner);
                if (u != null) {
                    if (Json.bool(coupon, "firstClaimOnly") && !u.claimedCoupons.add(Json.str(coupon, "code"))) {
                        throw new Fail(BackendServer.DUPLICATE, "Coupon already used");
                    }
                }
                return UserCalls.yes(true);
            }
        });

        // ---- checkout ----
        server.on("Order", "checkout", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.optUser(r);
                Totals t = totals(r, u);
                if (t.bill.diners.isEmpty() || t.bill.qtyByItem.isEmpty()) throw new Fail(BackendServer.VALIDATION, "Nothing selected");
                if ("false".equals(r.p("termsAccepted")) && u == null) throw new Fail(BackendServer.VALIDATION, "Terms not accepted");
                JsonArray issues = store.stockIssues(t.bill);
                if (issues.size() > 0) {
                    Fail f = new Fail(BackendServer.STOCK, "Some items are sold out");
                    f.issues = issues;
                    throw f;
                }
                String topic = r.p("topicId");
                JsonObject table = topic == null ? null : store.tables.get(topic);
                int version = table == null ? 0 : (int) Json.num(table, "checkoutVersion");
                // the app sends the time of the table's last checkout it knows (0 for none)
                double known = r.num("checkoutVersion", 0);
                if (table != null && r.p("checkoutVersion") != null && known < Json.num(table, "checkoutTime")) {
                    throw new Fail(BackendServer.STALE_DATA, "The table was checked out meanwhile");
                }
                JsonObject tran = pay(r, u, t.total, null);
                if (t.points > 0) store.points(u, t.rId)[0] -= t.points;
                if (t.points > 0) store.points(u, t.rId)[1] += t.points;
                for (Map.Entry<String, Integer> e : t.bill.qtyByItem.entrySet()) {
                    if (store.stock.containsKey(e.getKey())) store.stock.put(e.getKey(), store.stock.get(e.getKey()) - e.getValue());
                }
                store.stockVersion++;
                store.post(t.rId + "-" + t.lId + "-enduser", "Menu.stocksChanged", Json.obj("version", store.stockVersion).toString(), null);
                for (JsonObject c : t.coupons) {
                    if (u != null) u.claimedCoupons.add(Json.str(c, "couponCode"));
                }
                for (JsonElement p : t.otherPayments) {
                    for (JsonElement c : Json.array(store.seed, "campaigns")) {
                        String id = Json.str(c.getAsJsonObject(), "id");
                        Double had = store.donations.get(id);
                        store.donations.put(id, (had == null ? 0 : had) + Json.num(p.getAsJsonObject(), "amount"));
                    }
                }
                int earned = 0;
                JsonObject rest = store.restaurant(t.rId);
                if (u != null && !u.guest && Json.num(rest, "pointsFromUnit") > 0) {
                    earned = (int) (t.bill.sel / Json.num(rest, "pointsFromUnit")) * (int) Json.num(rest, "pointsForUnit");
                    store.points(u, t.rId)[0] += earned;
                }
                JsonObject order = record(r, u, t, tran, earned);
                store.orders.add(order);
                String pendingToken = null;
                if (u == null) {
                    // A guest checkout gets a pending token: the "login" of its later calls.
                    User guest = store.newUser(null);
                    guest.guest = true;
                    guest.fn = r.p("firstName", "");
                    guest.ln = r.p("lastName", "");
                    guest.login = r.p("phoneId");
                    store.issueToken(guest, "guest-" + guest.id);
                    order.addProperty("userId", guest.id);
                    order.addProperty("historyTopic", guest.historyTopic);
                    pendingToken = guest.token;
                    u = guest;
                }
                store.post(u.historyTopic, "History.checkout", historyRecord(order, t).toString(), null);
                if (table != null) {
                    table.addProperty("checkoutVersion", version + 1);
                    JsonObject sel = new JsonObject();
                    for (JsonObject d : t.bill.diners) {
                        JsonArray lines = new JsonArray();
                        for (JsonElement s : Json.array(d, "s")) lines.add(s.getAsJsonObject().get("id"));
                        sel.add(Json.str(d, "id"), lines);
                    }
                    store.post(topic, "Table.checkout", Json.obj("checkoutVersion", version + 1, "selections", sel).toString(), null);
                    List<JsonObject> records = store.topic(topic).records;
                    table.addProperty("checkoutTime", Json.num(records.get(records.size() - 1), "createDate"));
                }
                String coupon = t.coupons.isEmpty() ? "" : Json.str(t.coupons.get(0), "couponCode");
                JsonObject ecommerce = Json.obj("purchase", Json.obj(
                        "actionField", Json.obj("id", Json.str(order, "univId"), "revenue", t.total, "tax", 0.0, "shipping", t.deliveryFee, "coupon", coupon),
                        "products", t.bill.products));
                boolean first = true;
                for (JsonObject o : store.orders) {
                    if (o != order && Json.str(order, "userId").equals(Json.str(o, "userId"))) first = false;
                }
                return Json.obj("orderId", Json.str(order, "oId"), "restOrderId", order.get("restOrderId"), "checkoutVersion", version + 1,
                        "ServerAccessToken", pendingToken, "selPrice", t.bill.sel, "packagingFee", Math.round(t.bill.pack * 100),
                        "surcharge", t.surcharge, "totalCouponValue", t.couponValue, "totalDiscountValue", t.discountValue,
                        "analytics", Json.obj("transactionType", first ? "ACQUISITION" : "REORDER", "ecommerce", ecommerce));
            }
        });
        server.on("Order", "confirm", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                Totals t = totals(r, store.optUser(r));
                JsonObject tran = pay(r, store.optUser(r), t.total, r.p("topicId"));
                return Json.obj("tran", tran);
            }
        });
        server.on("Order", "unconfirm", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String tranId = r.p("tranId");
                if (tranId != null) {
                    JsonObject tran = store.transactions.get(tranId);
                    if (tran == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown transaction");
                    tran.addProperty("status", "voided");
                }
                return Json.obj("tranId", tranId, "dinerId", r.need("dinerId"), "voided", tranId != null);
            }
        });

        // ---- cards ----
        server.on("Order", "getPaymentClientToken", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                store.user(r);
                // the app of no one restaurant (its settings) sends no restaurant
                if (r.p("rId") != null) store.restaurant(r.p("rId"));
                String type = r.p("serviceType", "braintree");
                if (!"braintree".equals(type) && !"adyen".equals(type)) throw new Fail(BackendServer.VALIDATION, "Unknown service " + type);
                return Json.obj("data", type + "-client-" + UUID.randomUUID());
            }
        });
        server.on("Order", "addCard", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                if (r.p("rId") != null) store.restaurant(r.p("rId"));
                String number;
                long expiry;
                String type = r.p("serviceType", "braintree");
                if ("adyen".equals(type)) {
                    number = r.need("cardNo").replaceAll("\\s", "");
                    r.need("code");
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.set(r.integer("expiryYear", 0) < 100 ? 2000 + r.integer("expiryYear", 0) : r.integer("expiryYear", 0), r.integer("expiryMonth", 1), 1);
                    expiry = c.getTimeInMillis() - 1;
                } else {
                    // A Braintree nonce stands for the card: the stand-in's carries the card's first
                    // and last four digits.
                    number = r.need("nonce").replaceAll("[^0-9]", "");
                    expiry = System.currentTimeMillis() + 3L * 365 * 24 * 3600 * 1000;
                }
                if (number.length() < 4) throw new Fail(BackendServer.PAYMENT, "Card declined");
                if (expiry < System.currentTimeMillis()) throw new Fail(BackendServer.PAYMENT, "Card expired");
                String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "Amex" : "Card";
                JsonObject card = Json.obj("tok", store.newId("tok"), "mask", "**** " + number.substring(number.length() - 4), "exp", expiry,
                        "cardType", brand, "isDefault", u.cards.isEmpty() || r.flag("makeDefault"), "flags", 0,
                        "serviceType", "adyen".equals(type) ? 1 : 0, "needs3ds", number.endsWith("3000") || r.p("nonce", "").contains("3ds"));
                if (r.flag("makeDefault")) {
                    for (JsonObject c : u.cards) c.addProperty("isDefault", false);
                }
                u.cards.add(card);
                return Json.obj("tok", Json.str(card, "tok"), "mask", Json.str(card, "mask"), "exp", expiry, "cardType", brand);
            }
        });
        server.on("User", "getRegisteredCards", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonArray list = new JsonArray();
                for (JsonObject c : store.user(r).cards) {
                    JsonObject copy = c.deepCopy();
                    copy.remove("needs3ds");
                    if ((long) Json.num(c, "exp") < System.currentTimeMillis()) copy.addProperty("flags", 1);
                    list.add(copy);
                }
                return list;
            }
        });
        server.on("User", "setDefaultCard", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                JsonObject card = card(u, r.need("tok"));
                for (JsonObject c : u.cards) c.addProperty("isDefault", c == card);
                return UserCalls.yes(true);
            }
        });
        server.on("User", "removeCard", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                JsonObject card = card(u, r.need("tok"));
                u.cards.remove(card);
                if (Json.bool(card, "isDefault") && !u.cards.isEmpty()) u.cards.get(0).addProperty("isDefault", true);
                return UserCalls.yes(true);
            }
        });
        server.on("User", "getTempAuthToken", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                String token = UUID.randomUUID().toString();
                store.pendingCodes.put("temp:" + token, u.id);
                return Json.obj("token", token);
            }
        });

        // ---- history ----
        server.on("Order", "getHistories", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                int size = r.integer("size", 20);
                long since = (long) r.num("ver", 0);
                List<JsonObject> mine = new ArrayList<>();
                for (int i = store.orders.size() - 1; i >= 0 && mine.size() < size; i--) {
                    JsonObject o = store.orders.get(i);
                    if (u.id.equals(Json.str(o, "userId")) && (r.p("rId") == null || r.p("rId").equals(Json.str(o, "rId")))
                            && (long) Json.num(o, "updated") > since) {
                        mine.add(o);
                    }
                }
                JsonArray hist = new JsonArray(), processed = new JsonArray();
                long last = since;
                for (JsonObject o : mine) {
                    hist.add(orderJson(o));
                    processed.add(Json.obj("oId", Json.str(o, "oId"), "univId", Json.str(o, "univId"), "rId", Json.str(o, "rId"),
                            "restOrderId", o.get("restOrderId"), "deliveryAreaId", Json.str(o, "deliveryAreaId"), "packagingFee", o.get("packagingFee"),
                            "deliveryFee", o.get("deliveryFee"), "orderState", o.get("state"), "points", o.get("points"), "earnedPoints", o.get("earnedPoints")));
                    last = Math.max(last, (long) Json.num(o, "updated"));
                }
                return Json.obj("lastVer", last, "ordersHist", hist, "orderProcessed", processed);
            }
        });
        server.on("Order", "getEndUserOrder", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                String id = r.need("orderId");
                for (JsonObject o : store.orders) {
                    if ((id.equals(Json.str(o, "oId")) || id.equals(Json.str(o, "univId")) || id.equals(Json.str(o, "orderId"))) && u.id.equals(Json.str(o, "userId"))) {
                        JsonObject answer = orderJson(o);
                        if (!r.flag("reviewsNeeded")) answer.remove("review");
                        return answer;
                    }
                }
                throw new Fail(BackendServer.NOT_FOUND, "No such order");
            }
        });
    }

    /** What an order costs, from the request's selections and address. */
    static final class Totals {
        String rId, lId;
        int orderType, points;
        Bill bill;
        JsonObject zone, discount;
        double deliveryFee, surcharge, discountValue, couponValue, total;
        final java.util.Map<String, Double> discountByDiner = new java.util.LinkedHashMap<>();
        final List<JsonObject> coupons = new ArrayList<>();
        JsonArray otherPayments = new JsonArray();
    }

    Totals totals(Req r, User u) throws Fail {
        Totals t = new Totals();
        JsonObject rest = store.restaurant(r.need("rId"));
        t.rId = Json.str(rest, "rId");
        t.lId = r.p("locationId", r.p("lId"));
        JsonObject location = store.location(t.lId);
        if (!t.rId.equals(store.locationOwner.get(t.lId))) throw new Fail(BackendServer.ILLEGAL_DATA, "Branch of another restaurant");
        t.orderType = r.integer("orderType", 0);
        if (t.orderType > 0 && !Store.offers(location, t.orderType)) throw new Fail(BackendServer.ILLEGAL_DATA, "Order type not offered here");
        t.bill = store.price(rest, r.json("selections"));
        if (t.orderType == 1) {
            double lat = r.num("addressLatitude", r.num("lat", 0)), lng = r.num("addressLongitude", r.num("lng", r.num("long", 0)));
            if (lat != 0 || lng != 0) {
                t.zone = Store.zoneAt(location, lat, lng);
                // outside every zone: the diner chose to send it anyway, with no zone's fee or minimum
                if (t.zone != null) t.deliveryFee = Json.num(t.zone, "fee");
                if (t.zone != null && t.bill.sel > 0 && t.bill.sel < Json.num(t.zone, "minOrder")) {
                    throw new Fail(BackendServer.ILLEGAL_DATA, "The minimum order here is " + Json.num(t.zone, "minOrder"));
                }
            }
        }
        if (r.p("hotelLocationId") != null) {
            for (JsonElement h : Json.array(store.seed, "hotels")) {
                for (JsonElement l : Json.array(h.getAsJsonObject(), "locations")) {
                    if (r.p("hotelLocationId").equals(Json.str(l.getAsJsonObject(), "id"))) t.surcharge = Json.num(l.getAsJsonObject(), "surcharge");
                }
            }
        }
        double whole = tableSubtotal(r, rest, t.bill);
        for (JsonElement d : Json.array(rest, "discounts")) {
            JsonObject discount = d.getAsJsonObject();
            if (whole >= Json.num(discount, "minTotal")) {
                t.discount = discount;
                for (Map.Entry<String, Double> e : t.bill.perDiner.entrySet()) {
                    double v = Json.money(e.getValue() * Json.num(discount, "percent") / 100);
                    t.discountByDiner.put(e.getKey(), v);
                    t.discountValue += v;
                }
                break;
            }
        }
        for (JsonObject diner : t.bill.diners) {
            for (JsonElement c : Json.array(diner, "coupons")) {
                String code = Json.str(c.getAsJsonObject(), "code");
                double subtotal = t.bill.perDiner.get(Json.str(diner, "id"));
                double adv = store.couponValue(store.coupon(code), code, subtotal);
                JsonObject coupon = couponJson(store.coupon(code), adv);
                coupon.addProperty("dinerId", Json.str(diner, "id"));
                t.coupons.add(coupon);
                t.couponValue += adv;
            }
        }
        t.points = r.integer("points", 0);
        if (t.points > 0 && (u == null || store.points(u, t.rId)[0] < t.points)) throw new Fail(BackendServer.ILLEGAL_DATA, "Not enough points");
        JsonElement other = r.json("otherPayments");
        double extra = 0;
        if (other != null && other.isJsonArray()) {
            t.otherPayments = other.getAsJsonArray();
            for (JsonElement p : t.otherPayments) extra += Json.num(p.getAsJsonObject(), "amount");
        }
        double due = t.bill.sel + t.bill.pack + t.deliveryFee + t.surcharge - t.discountValue - t.couponValue - t.points * POINT_VALUE;
        JsonElement paid = r.json("dinerTrans");
        if (r.flag("payForOwnSelectionsOnly")) {
            // the caller's own diner alone: her lines, less her part of the discount and her coupons
            String own = u != null ? u.username : r.p("phoneId");
            for (JsonObject diner : t.bill.diners) {
                if (!own.equals(Json.str(diner, "id"))) continue;
                Bill mine = store.price(rest, Json.arr(Collections.singletonList(diner)));
                due = mine.sel + mine.pack + t.deliveryFee + t.surcharge - t.points * POINT_VALUE;
                if (t.discountByDiner.containsKey(own)) due -= t.discountByDiner.get(own);
                for (JsonObject c : t.coupons) {
                    if (own.equals(Json.str(c, "dinerId"))) due -= Json.num(c, "adv");
                }
            }
        } else if (paid != null && paid.isJsonArray()) {
            // a diner who paid her share at the table (Order/confirm): her transaction's amount is off
            for (JsonElement d : paid.getAsJsonArray()) {
                JsonObject tran = store.transactions.get(Json.str(d.getAsJsonObject(), "tranId"));
                if (tran == null) throw new Fail(BackendServer.NOT_FOUND, "Unknown transaction");
                if (t.bill.perDiner.containsKey(Json.str(d.getAsJsonObject(), "dinerId"))) due -= Json.num(tran, "amount");
            }
        }
        t.discountValue = Json.money(t.discountValue);
        t.couponValue = Json.money(t.couponValue);
        t.total = Json.money(Math.max(0, due) + extra);
        return t;
    }

    /**
     * The order a discount's threshold is judged on. A diner at a table who pays a share
     * (Order/getDinerAuthoriseAmount, Order/confirm) sends only her own lines: the table's other
     * diners' lines are added as the table's records (Table.updateSelection, Table.removeSelection)
     * leave them, less those a Table.checkout took, so the threshold is the whole table's in this round,
     * as Order/computeDiscountsAndCoupons judges it.
     */
    private double tableSubtotal(Req r, JsonObject rest, Bill bill) throws Fail {
        String topic = r.p("topicId");
        if (topic == null || !"getDinerAuthoriseAmount".equals(r.message) && !"confirm".equals(r.message)) return bill.sel;
        Map<String, JsonObject> lines = new LinkedHashMap<>();
        for (JsonObject rec : store.topic(topic).records) {
            if ("Table.checkout".equals(Json.str(rec, "kind"))) {
                // lines already checked out belong to an earlier round
                for (Map.Entry<String, JsonElement> d : Json.object(Json.parse(Json.str(rec, "desc")).getAsJsonObject(), "selections").entrySet()) {
                    for (JsonElement id : d.getValue().getAsJsonArray()) lines.remove(d.getKey() + "/" + id.getAsString());
                }
            }
            boolean removed = "Table.removeSelection".equals(Json.str(rec, "kind"));
            if (!removed && !"Table.updateSelection".equals(Json.str(rec, "kind"))) continue;
            JsonElement desc = Json.parse(Json.str(rec, "desc"));
            for (JsonElement l : desc.isJsonArray() ? desc.getAsJsonArray() : Json.arr(Collections.singletonList(desc))) {
                String key = Json.str(l.getAsJsonObject(), "d") + "/" + Json.str(l.getAsJsonObject(), "s");
                if (removed) lines.remove(key); else lines.put(key, l.getAsJsonObject());
            }
        }
        // the other diners' lines, as the app sends selections: {id, s: [{itemId, qty, os: [{id, s}]}]}
        Map<String, JsonObject> others = new LinkedHashMap<>();
        for (JsonObject line : lines.values()) {
            String diner = Json.str(line, "d");
            if (bill.perDiner.containsKey(diner)) continue;
            if (!others.containsKey(diner)) others.put(diner, Json.obj("id", diner, "s", new JsonArray()));
            JsonArray os = new JsonArray();
            for (Map.Entry<String, JsonElement> o : Json.object(line, "os").entrySet()) os.add(Json.obj("id", o.getKey(), "s", o.getValue()));
            Json.array(others.get(diner), "s").add(Json.obj("itemId", Json.str(line, "e"), "qty", Json.num(line, "qty"), "fbc", Json.bool(line, "fbc"), "os", os));
        }
        return Json.money(bill.sel + store.price(rest, Json.arr(others.values())).sel);
    }

    /** Charges the card of the request; a card needing 3-D Secure first answers with a redirect. */
    private JsonObject pay(Req r, User u, double amount, String topic) throws Fail {
        String token = r.p("cardToken");
        JsonObject card = null;
        if (token != null) {
            if (u == null) throw new Fail(BackendServer.SECURITY, "Log in to pay with a saved card");
            card = card(u, token);
            if ((long) Json.num(card, "exp") < System.currentTimeMillis()) throw new Fail(BackendServer.PAYMENT, "Card expired");
            if (Json.bool(card, "needs3ds")) {
                String md = r.p("payment3dsDataMD"), paRes = r.p("payment3dsDataPaRes");
                if (md != null && md.startsWith("PaRes-")) {
                    // The two values of the result page may come back in either order.
                    paRes = md;
                    md = r.p("payment3dsDataPaRes");
                }
                String expected = store.pendingCodes.get("3ds:" + md);
                if (md == null || !("PaRes-" + md).equals(paRes) || !token.equals(expected)) {
                    String redirect = store.newId("3ds");
                    store.pendingCodes.put("3dsreq:" + redirect, token);
                    Fail f = new Fail(BackendServer.PAYMENT, "The card needs 3-D Secure");
                    f.cst = 1;
                    f.redirectId = redirect;
                    throw f;
                }
                store.pendingCodes.remove("3ds:" + md);
            }
        }
        String owner = u == null ? (r.p("firstName", "") + " " + r.p("lastName", "")).trim() : (u.fn + " " + u.ln).trim();
        JsonObject tran = Json.obj("id", store.newId("tr"), "amount", amount, "maskedCard", card == null ? "nonce" : Json.str(card, "mask"),
                "cardType", card == null ? "Card" : Json.str(card, "cardType"), "owner", owner, "status", "authorised",
                "otherPayments", r.json("otherPayments") != null ? r.json("otherPayments") : new JsonArray());
        double other = 0;
        for (JsonElement p : Json.array(tran, "otherPayments")) other += Json.num(p.getAsJsonObject(), "amount");
        if (other > 0) {
            // what of the charge goes to the order: the other payments (a donation) are taken out
            tran.addProperty("adjustedAmount", Json.money(amount - other));
        }
        store.transactions.put(Json.str(tran, "id"), tran);
        return tran;
    }

    private static JsonObject card(User u, String tok) throws Fail {
        for (JsonObject c : u.cards) {
            if (tok.equals(Json.str(c, "tok"))) return c;
        }
        throw new Fail(BackendServer.NOT_FOUND, "Unknown card");
    }

    static JsonObject couponJson(JsonObject coupon, double adv) {
        return Json.obj("couponCode", Json.str(coupon, "code"), "coupon", Json.obj("id", Json.str(coupon, "id"), "name", Json.str(coupon, "name"),
                "desc", Json.str(coupon, "desc"), "expDate", (long) Json.num(coupon, "expires")), "adv", adv, "advDesc", Json.str(coupon, "desc"),
                "otherAdv", new JsonArray(), "adjs", new JsonArray());
    }

    /** The stored order, kept in the fields of OrderJsonParser.parseOrder. */
    private JsonObject record(Req r, User u, Totals t, JsonObject tran, int earned) throws Fail {
        JsonObject rest = store.restaurant(t.rId);
        JsonObject location = store.location(t.lId);
        long now = System.currentTimeMillis();
        long due = r.p("orderTimeId") != null ? (long) r.num("orderTimeId", now) : now + (long) Json.num(rest, "pickupLeadTime") * 60000L
                + (t.zone != null ? (long) Json.num(t.zone, "minutes") * 60000L : 0);
        JsonArray sel = new JsonArray();
        for (JsonObject d : t.bill.diners) {
            JsonArray lines = new JsonArray();
            for (JsonElement s : Json.array(d, "s")) {
                JsonObject line = s.getAsJsonObject();
                if (Json.bool(line, "fbc")) continue;
                JsonObject os = new JsonObject();
                for (JsonElement o : Json.array(line, "os")) os.add(Json.str(o.getAsJsonObject(), "id"), Json.array(o.getAsJsonObject(), "s"));
                lines.add(Json.obj("id", line.get("id"), "item", Json.str(line, "itemId"), "spInstr", Json.str(line, "spInstr"), "qty", line.get("qty"), "osSel", os));
            }
            String[] name = (Json.str(d, "n") == null ? "" : Json.str(d, "n")).split(" ", 2);
            Double dsc = t.discountByDiner.get(Json.str(d, "id"));
            JsonArray dscs = new JsonArray();
            if (dsc != null) dscs.add(Json.obj("id", Json.str(t.discount, "id"), "dname", Json.str(t.discount, "name"), "value", dsc));
            sel.add(Json.obj("id", Json.str(d, "id"), "fn", name[0], "ln", name.length > 1 ? name[1] : "", "conf", true,
                    "aid", Json.str(d, "avatarId"), "dinerSel", lines, "dscs", dscs));
        }
        JsonObject order = Json.obj("oId", r.p("oId", UUID.randomUUID().toString()), "univId", store.newId("ord"), "rId", t.rId,
                "restOrderId", (long) store.orders.size() + 1, "orderId", String.valueOf(store.orders.size() + 1), "orderType", t.orderType,
                "localDate", (long) r.num("localDate", now), "estDelDate", due, "price", t.bill.sel, "surcharge", t.surcharge,
                "packagingFee", Math.round(t.bill.pack * 100), "points", t.points, "earnedPoints", earned, "spInstr", r.p("specialInstr", ""),
                "state", 0, "qrCode", r.p("qrCode"), "deliveryFee", Json.obj("fee", t.deliveryFee),
                "deliveryAreaId", t.zone == null ? null : Json.str(t.zone, "id"), "trs", tran, "sel", sel, "flags", 0,
                "isReviewingAllowed", true, "lId", t.lId, "locationName", Json.str(location, "n"), "total", t.total,
                "userId", u == null ? null : u.id, "historyTopic", u == null ? null : u.historyTopic, "updated", now,
                // the diner who checked out and paid: the user's diner, or a guest's (its device's login)
                "orderBy", Json.obj("id", u != null ? u.username : r.p("phoneId"), "fn", u != null ? u.fn : r.p("firstName"),
                        "ln", u != null ? u.ln : r.p("lastName")));
        if (t.orderType == 1) {
            order.add("delivery", Json.obj("s", r.p("addressStreet"), "sNr", r.p("addressStreetNo"), "c", r.p("addressCity"), "z", r.p("addressZip"),
                    "st", r.p("addressState"), "co", r.p("addressCountry"), "lt", r.num("addressLatitude", 0), "lg", r.num("addressLongitude", 0),
                    "room", r.p("tableNo")));
            order.addProperty("fulfill", Json.str(location, "n"));
        } else {
            order.addProperty("pickup", Json.str(location, "n"));
        }
        return order;
    }

    /** An order as the app reads it; internal fields are left out. */
    static JsonObject orderJson(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (String internal : new String[]{"lId", "locationName", "total", "userId", "historyTopic", "updated", "reviewDismissed"}) {
            copy.remove(internal);
        }
        return copy;
    }

    /** The History.checkout payload (OrderHistoryParser). */
    private JsonObject historyRecord(JsonObject order, Totals t) throws Fail {
        JsonObject rest = store.restaurant(t.rId);
        JsonArray diners = new JsonArray();
        for (JsonObject d : t.bill.diners) {
            JsonObject lines = new JsonObject();
            for (JsonElement s : Json.array(d, "s")) {
                JsonObject line = s.getAsJsonObject();
                JsonObject os = new JsonObject();
                for (JsonElement o : Json.array(line, "os")) os.add(Json.str(o.getAsJsonObject(), "id"), Json.obj("osS", Json.array(o.getAsJsonObject(), "s")));
                lines.add(Json.str(line, "id") == null ? "0" : line.get("id").getAsString(),
                        Json.obj("miId", Json.str(line, "itemId"), "spInstr", Json.str(line, "spInstr"), "qty", line.get("qty"), "fbc", Json.bool(line, "fbc"), "os", os));
            }
            diners.add(Json.obj("id", Json.str(d, "id"), "name", Json.str(d, "n"), "conf", true, "avatarId", Json.str(d, "avatarId"), "s", lines));
        }
        return Json.obj("oId", Json.str(order, "oId"), "rId", t.rId, "rN", Json.str(rest, "name"), "rC", Json.str(rest, "currency"),
                "lD", order.get("localDate"), "price", t.total, "oType", t.orderType, "plocId", t.lId, "pf", Math.round(t.bill.pack * 100),
                "dfv", t.deliveryFee, "pU", t.points, "surcharge", t.surcharge, "d", diners, "trans", order.get("trs"),
                "delAreaId", t.zone == null ? null : Json.str(t.zone, "id"), "qrCode", Json.str(order, "qrCode"));
    }
}
