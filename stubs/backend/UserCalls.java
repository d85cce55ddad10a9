/*
 * Part of the backend stand-in (see BackendServer): accounts, sessions, profile, addresses,
 * phone and e-mail validation, terms, points, reviews, devices and account-data requests.
 */
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;
import backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

final class UserCalls {

    /** Boolean answers are strings: the app reads them with nextString. */
    static JsonPrimitive yes(boolean value) {
        return new JsonPrimitive(String.valueOf(value));
    }

    private final Store store;
    private final Map<String, String> anonymousTerms = new java.util.HashMap<>();

    UserCalls(BackendServer server, final Store store) {
        this.store = store;

        server.on("Misc", "getServiceData", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.optUser(r);
                JsonObject cuisines = Json.object(store.seed, "cuisines");
                JsonObject tags = Json.object(store.seed, "reviewTags");
                JsonObject model = Json.obj("analytics2LogLevel", 0, "analyticsParams", "",
                        "notAuth", r.hipUser != null && u == null, "defenestrationPhase", 0, "brandDefenestrationPhase", 0);
                if (r.integer("cuisineTypesVersion", -1) < Json.num(cuisines, "version")) {
                    model.addProperty("cuisinesTypes", Json.obj("version", cuisines.get("version"), "lang", cuisines.get("lang"),
                            "cuisines", Json.array(cuisines, "list")).toString());
                }
                if (r.integer("reviewTagsVersion", -1) < Json.num(tags, "version")) {
                    model.add("reviewTags", tags);
                }
                if (u != null) {
                    model.add("EndUser", store.session(u, false));
                    JsonObject last = null;
                    for (JsonObject o : store.orders) {
                        if (u.id.equals(Json.str(o, "userId"))) last = o;
                    }
                    if (last != null) {
                        model.add("lastOrder", Json.obj("orderUnivId", Json.str(last, "univId"), "locationName", Json.str(last, "locationName"),
                                "createdAt", last.get("localDate"), "orderType", last.get("orderType"),
                                "reviewDismissed", Json.bool(last, "reviewDismissed"), "restaurantId", Json.str(last, "rId"),
                                "orderState", last.get("state"), "isReviewingAllowed", !last.has("review") && !Json.bool(last, "reviewDismissed")));
                    }
                }
                return model;
            }
        });
        server.on("User", "updateDeviceVersion", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                r.need("deviceId");
                r.need("version");
                return yes(true);
            }
        });

        // ---- end-user sessions ----
        server.on("User", "loginEndUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.byEmail(r.need("email"));
                if (u == null || u.guest || u.pwd == null || !u.pwd.equals(r.need("pwd"))) {
                    throw new Fail(BackendServer.AUTHENTICATION, "Wrong e-mail or password");
                }
                store.issueToken(u, u.email);
                joinTable(u, r);
                return store.session(u, false);
            }
        });
        server.on("User", "signupEndUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String email = r.need("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(BackendServer.VALIDATION, "Invalid e-mail address");
                if (store.byEmail(email) != null) throw new Fail(BackendServer.DUPLICATE, "An account with this e-mail exists");
                checkPassword(r.need("pwd"));
                User u = guestOf(r);
                if (u == null || !u.guest) u = store.newUser(email);
                // the new account keeps the history the device has kept so far
                if (r.p("htTopicId") != null) u.historyTopic = r.p("htTopicId");
                u.guest = false;
                u.email = email;
                u.pwd = r.p("pwd");
                store.issueToken(u, email);
                applyProfile(u, r.json("userProfile"));
                u.fn = r.p("fn", u.fn);
                u.ln = r.p("ln", u.ln);
                u.valEmail = !r.flag("withValidationCode");
                if (!u.valEmail) store.pendingCodes.put("email:" + email, store.sendCode(email));
                joinTable(u, r);
                return store.session(u, true);
            }
        });
        server.on("User", "createServerAccountIfRequired", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String provider = r.need("prvId");
                String providerUserId = r.need("prvUserId");
                r.need("prvToken");
                String username = provider + "-" + providerUserId;
                User u = store.usersByName.get(username);
                boolean created = u == null;
                if (created) {
                    u = store.newUser(null);
                    u.provider = provider;
                    u.providerUserId = providerUserId;
                    // The provider's names and e-mail come in userProfile (FN, LN, Email);
                    // prvUserProfile is the link to the provider's profile page.
                    JsonElement p = r.json("userProfile");
                    if (p != null && p.isJsonObject()) {
                        u.email = Json.str(p.getAsJsonObject(), "Email");
                        u.valEmail = u.email != null;
                    }
                    applyProfile(u, p);
                }
                store.issueToken(u, username);
                joinTable(u, r);
                return store.session(u, created);
            }
        });
        server.on("User", "createGuestUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.newUser(null);
                u.guest = true;
                u.login = r.need("deviceId");
                store.issueToken(u, "guest-" + u.id);
                applyProfile(u, r.json("userProfile"));
                joinTable(u, r);
                return store.session(u, true);
            }
        });
        server.on("User", "getEndUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                return store.session(store.user(r), false);
            }
        });
        server.on("User", "logoutEndUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                if (r.p("token") != null) u.devices.remove(r.p("token"));
                store.issueToken(u, u.username);
                return yes(true);
            }
        });
        server.on("User", "registerTermsAgreement", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                if (!r.flag("termsAccepted")) throw new Fail(BackendServer.VALIDATION, "Terms not accepted");
                String version = Json.str(Json.object(store.seed, "terms"), "version");
                User u = store.optUser(r);
                if (u != null) {
                    u.termsVersion = version;
                    applyProfile(u, r.json("userProfile"));
                    return Json.obj("accessToken", u.token, "ServerUsername", u.username, "ServerAccessToken", u.token);
                }
                String userId = r.need("userId");
                String token = "guest-" + UUID.randomUUID();
                anonymousTerms.put(userId, version);
                anonymousTerms.put(token, version);
                return Json.obj("accessToken", token);
            }
        });
        server.on("User", "getTermsInfo", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject terms = Json.object(store.seed, "terms");
                String version = Json.str(terms, "version");
                User u = store.optUser(r);
                String accepted = u != null ? u.termsVersion : r.hipToken != null ? anonymousTerms.get(r.hipToken) : null;
                boolean update = accepted != null && !accepted.equals(version);
                return Json.obj("termsVersion", version, "userTermsVersion", accepted == null ? "" : accepted,
                        "update", update || r.flag("forceUpdate"), "approve", accepted == null || update || r.flag("forceAccept"),
                        "message", Json.str(terms, "message"));
            }
        });

        // ---- passwords and validation codes ----
        server.on("User", "requestEndUserPasswordReset", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.byEmail(r.need("email"));
                if (u == null || u.pwd == null) throw new Fail(BackendServer.NOT_FOUND, "No account with this e-mail");
                store.pendingCodes.put("reset:" + u.email.toLowerCase(), store.sendCode(r.p("email")));
                return yes(true);
            }
        });
        server.on("User", "checkEndUserPasswordReset", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                return yes(r.need("code").equals(store.pendingCodes.get("reset:" + r.need("email").toLowerCase())));
            }
        });
        server.on("User", "resetEndUserPassword", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String key = "reset:" + r.need("email").toLowerCase();
                if (!r.need("code").equals(store.pendingCodes.get(key))) throw new Fail(BackendServer.ILLEGAL_DATA, "Wrong or used code");
                checkPassword(r.need("pwd"));
                User u = store.byEmail(r.p("email"));
                u.pwd = r.p("pwd");
                store.pendingCodes.remove(key);
                store.issueToken(u, u.username);
                return yes(true);
            }
        });
        server.on("User", "checkPassword", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                return yes(u.pwd != null && u.pwd.equals(r.need("pwd")));
            }
        });
        server.on("Diner", "validateEmailAddress", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String email = r.need("email");
                boolean ok = r.need("code").equals(store.pendingCodes.get("email:" + email));
                User u = store.byEmail(email);
                if (ok && u != null) {
                    u.valEmail = true;
                    store.pendingCodes.remove("email:" + email);
                }
                return Json.obj("validated", ok);
            }
        });
        server.on("Diner", "resendAccountValidationCode", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String email = r.need("email");
                if (store.byEmail(email) == null) throw new Fail(BackendServer.NOT_FOUND, "No account with this e-mail");
                store.pendingCodes.put("email:" + email, store.sendCode(email));
                return yes(true);
            }
        });
        server.on("Diner", "registerPhoneNo", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String phone = r.need("phoneNo").replaceAll("[\\s()-]", "");
                if (!phone.matches("\\+?[0-9]{6,15}")) throw new Fail(BackendServer.ILLEGAL_DATA, "Invalid phone number " + r.p("phoneNo"));
                // a number registered anew voids the code sent to the diner's earlier number
                store.pendingCodes.keySet().removeIf(k -> k.startsWith("phone:" + r.p("dinerId") + ":"));
                store.pendingCodes.put("phone:" + r.need("dinerId") + ":" + phone, store.sendCode(phone));
                store.pendingCodes.put("phonecc:" + r.p("dinerId") + ":" + phone, r.p("countryCode", ""));
                return yes(true);
            }
        });
        server.on("Diner", "validatePhoneNo", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String phone = r.p("phoneNo", "").replaceAll("[\\s()-]", "");
                for (String k : store.pendingCodes.keySet()) {
                    // the app sends no number: the code went to the number the diner registered
                    if (phone.isEmpty() && k.startsWith("phone:" + r.need("dinerId") + ":")) phone = k.substring(k.lastIndexOf(':') + 1);
                }
                String key = "phone:" + r.need("dinerId") + ":" + phone;
                if (!r.need("code").equals(store.pendingCodes.get(key))) throw new Fail(BackendServer.ILLEGAL_DATA, "Wrong validation code");
                store.pendingCodes.remove(key);
                String cc = store.pendingCodes.remove("phonecc:" + r.p("dinerId") + ":" + phone);
                String international = phone.startsWith("+") || cc == null || !cc.matches("[0-9]+") ? phone
                        : "+" + cc + phone.replaceFirst("^0+", "");
                User u = store.byId(r.p("dinerId"));
                if (u == null) u = store.optUser(r);
                if (u != null) {
                    u.phoneNo = phone;
                    u.intPhoneNo = international;
                    u.valPhone = true;
                    store.post(u.userTopic != null ? u.userTopic : "D-" + u.id, "User.phoneNoValidated",
                            Json.obj("phoneNo", phone, "intPhoneNo", international).toString(), null);
                }
                return Json.obj("validated", true, "phoneNo", phone, "intPhoneNo", international);
            }
        });

        // ---- profile ----
        server.on("User", "saveEndUserName", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                u.fn = r.need("FN");
                u.ln = r.p("LN", "");
                return yes(true);
            }
        });
        server.on("User", "saveEndUserEmail", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                String email = r.need("Email");
                User other = store.byEmail(email);
                if (other != null && other != u) throw new Fail(BackendServer.DUPLICATE, "E-mail used by another account");
                if (!email.equalsIgnoreCase(u.email)) {
                    u.valEmail = r.flag("isValid");
                    if (!u.valEmail) store.pendingCodes.put("email:" + email, store.sendCode(email));
                }
                u.email = email;
                return yes(true);
            }
        });
        server.on("User", "saveEndUserPhone", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                u.phoneNo = r.need("phoneNo");
                u.intPhoneNo = r.p("intPhoneNo", u.phoneNo);
                u.valPhone = r.flag("isValid");
                return yes(true);
            }
        });
        server.on("User", "saveEndUserNotifByEmail", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                store.user(r).notifByEmail = r.flag("notifByEmail");
                return yes(true);
            }
        });
        server.on("User", "setAvatar", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                // The app sends this call unsigned (the upload from its retry queue, the delete
                // without an injector): the image host keeps a picture under the id the app names
                // it by, and a pid sent alone deletes that picture.
                if (r.file != null) {
                    store.avatars.put(r.need("id"), r.file);
                } else if (r.p("pid") != null) {
                    store.avatars.remove(r.p("pid"));
                }
                return Json.obj("id", r.p("id", ""), "pid", r.p("pid"));
            }
        });
        server.on("User", "saveEndUserAddress", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                r.need("s");
                int id = r.integer("id", -1);
                JsonObject a = findAddress(u, id);
                if (a == null) {
                    id = u.nextAddressId++;
                    a = new JsonObject();
                    u.addresses.add(a);
                }
                a.addProperty("id", id);
                String[][] names = {{"s", "s"}, {"sNr", "sNr"}, {"ct", "c"}, {"zip", "z"}, {"cr", "co"}, {"st", "st"}, {"bn", "bn"},
                        {"ap", "ap"}, {"fl", "fl"}, {"oi", "oi"}};
                for (String[] n : names) {
                    if (r.p(n[0]) != null) a.addProperty(n[1], r.p(n[0]));
                }
                for (String n : new String[]{"origlt", "origlg", "lt", "lg"}) {
                    if (r.p(n) != null) a.addProperty(n, r.num(n, 0));
                }
                a.addProperty("flags", r.integer("flags", 0));
                if (u.defAdd < 0) u.defAdd = id;
                return Json.obj("id", String.valueOf(id));
            }
        });
        server.on("User", "deleteEndUserAddress", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                JsonObject a = findAddress(u, r.integer("id", -1));
                if (a == null) throw new Fail(BackendServer.NOT_FOUND, "No such address");
                u.addresses.remove(a);
                if (u.defAdd == r.integer("id", -1)) u.defAdd = u.addresses.isEmpty() ? -1 : u.addresses.get(0).get("id").getAsInt();
                return yes(true);
            }
        });
        server.on("User", "setFavourite", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                store.location(r.need("lId"));
                String key = store.restaurant(r.need("rId")).get("rId").getAsString() + "/" + r.p("lId");
                if (r.flag("fav")) u.favourites.add(key);
                else u.favourites.remove(key);
                return yes(true);
            }
        });
        server.on("User", "resetTable", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.optUser(r);
                if (u != null) u.tableTopic = null;
                return yes(u != null);
            }
        });

        // ---- account removal and account data ----
        server.on("User", "removeAccount", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                passwordIfAny(u, r);
                store.removeUser(u);
                return yes(true);
            }
        });
        server.on("User", "requestAccountData", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                passwordIfAny(u, r);
                // The export is made at once, so the request is "generated" right away.
                u.accountDataState = "generated";
                u.accountDataToken = UUID.randomUUID().toString();
                return yes(true);
            }
        });
        server.on("User", "getAccountDataToken", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                passwordIfAny(u, r);
                if (!"generated".equals(u.accountDataState)) throw new Fail(BackendServer.NOT_FOUND, "No account data was requested");
                return new JsonPrimitive(u.accountDataToken);
            }
        });
        server.on("User", "cancelAccountDataRequest", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                boolean had = !"none".equals(u.accountDataState);
                u.accountDataState = "none";
                u.accountDataToken = null;
                return yes(had);
            }
        });
        server.on("User", "deleteGeneratedAccountDataRequest", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                if (!"generated".equals(u.accountDataState)) throw new Fail(BackendServer.NOT_FOUND, "No generated account data");
                u.accountDataState = "none";
                u.accountDataToken = null;
                return yes(true);
            }
        });

        // ---- merchant (restaurant loyalty) accounts ----
        server.on("User", "login", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User m = merchant(r.need("rId"), r.need("email"));
                if (m == null || !m.pwd.equals(r.need("password"))) return Json.obj("loggedIn", false);
                store.issueToken(m, m.username);
                return account(m, r.flag("getAddr"));
            }
        });
        server.on("User", "createAccount", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String rId = store.restaurant(r.need("rId")).get("rId").getAsString();
                if (merchant(rId, r.need("email")) != null) throw new Fail(BackendServer.DUPLICATE, "Account exists");
                checkPassword(r.need("password"));
                User m = store.newUser(null);
                m.merchant = true;
                m.merchantRId = rId;
                m.email = r.p("email");
                m.pwd = r.p("password");
                m.fn = r.p("firstName", "");
                m.ln = r.p("lastName", "");
                store.issueToken(m, rId + ":" + m.email.toLowerCase());
                return account(m, false);
            }
        });
        server.on("User", "migrateMerchantUser", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User m = merchant(r.need("rId"), r.need("email"));
                if (m == null || !m.pwd.equals(r.need("password"))) return Json.obj("loggedIn", false);
                if (r.p("oldHistoryId") != null) {
                    // Orders kept under the old history topic move to the merchant account.
                    for (JsonObject o : store.orders) {
                        if (r.p("oldHistoryId").equals(Json.str(o, "historyTopic"))) o.addProperty("userId", m.id);
                    }
                }
                store.issueToken(m, m.username);
                return account(m, r.flag("getAddr"));
            }
        });
        server.on("User", "getPoints", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String rId = store.restaurant(r.need("rId")).get("rId").getAsString();
                User u = r.p("email") != null ? merchant(rId, r.p("email")) : null;
                if (u == null && r.p("email") != null) u = store.byEmail(r.p("email"));
                if (u == null && r.p("cId") != null) u = store.byId(r.p("cId"));
                if (u == null) throw new Fail(BackendServer.NOT_FOUND, "No such customer");
                int[] p = store.points(u, rId);
                return Json.obj("loggedIn", false, "currentPoints", p[0], "spentPoints", p[1]);
            }
        });

        // ---- devices, reviews, donations, adverts ----
        server.on("User", "registerDevice", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String token = r.need("token");
                User u = store.optUser(r);
                if (u == null) u = store.byId(r.p("userId"));
                if (u != null) u.devices.add(token);
                return yes(true);
            }
        });
        server.on("User", "unregisterDevice", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String token = r.need("token");
                User u = store.optUser(r);
                return yes(u != null && u.devices.remove(token));
            }
        });
        server.on("Review", "save", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                User u = store.user(r);
                int rating = r.integer("rating", 0);
                if (rating < 1 || rating > 5) throw new Fail(BackendServer.ILLEGAL_DATA, "Rating must be 1 to 5");
                JsonObject order = order(r.need("orderUnivId"), u);
                if (order.has("review")) throw new Fail(BackendServer.DUPLICATE, "Order already reviewed");
                JsonArray tags = new JsonArray();
                if (r.p("tagIds") != null) {
                    // a JSON array of tag ids (ReviewPresenter.toJsonArray)
                    for (JsonElement t : r.json("tagIds").getAsJsonArray()) tags.add(Json.obj("tagId", t.getAsString()));
                }
                JsonObject review = Json.obj("dinerId", r.p("dinerId", u.id), "restId", r.p("restId", Json.str(order, "rId")),
                        "createdDate", System.currentTimeMillis(), "orderUnivId", r.p("orderUnivId"), "description", r.p("description", ""),
                        "rUnivId", store.newId("rv"), "rating", rating, "tags", tags);
                store.reviews.add(review);
                order.add("review", review);
                order.addProperty("isReviewingAllowed", false);
                return yes(true);
            }
        });
        server.on("Review", "dismiss", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                JsonObject order = order(r.need("orderUnivId"), store.user(r));
                order.addProperty("reviewDismissed", true);
                order.addProperty("isReviewingAllowed", false);
                return yes(true);
            }
        });
        server.on("User", "getDonationCampaigns", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                return store.campaigns();
            }
        });
        server.on("User", "getAdCampaign", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                double lat = r.num("lt", 0), lng = r.num("lg", 0);
                for (JsonElement e : Json.array(store.seed, "ads")) {
                    JsonObject ad = e.getAsJsonObject();
                    String seenKey = "ad:" + Json.str(ad, "id") + ":" + r.p("userId", "");
                    boolean near = false;
                    for (JsonElement l : Json.array(store.restaurant(Json.str(ad, "rId")), "locations")) {
                        near |= lat == 0 || Store.km(lat, lng, Json.num(l.getAsJsonObject(), "lat"), Json.num(l.getAsJsonObject(), "long")) < 25;
                    }
                    if (near && (r.flag("showEveryTime") || !store.pendingCodes.containsKey(seenKey))) {
                        store.pendingCodes.put(seenKey, "seen");
                        JsonObject answer = ad.deepCopy();
                        answer.remove("rId");
                        return answer;
                    }
                }
                return new JsonObject();
            }
        });
        server.on("Misc", "recordAdvIdEvent", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                store.suggestions.add(Json.obj("advId", r.need("advId"), "event", r.need("name"), "lat", r.p("lat"), "lng", r.p("lng")));
                return yes(true);
            }
        });
        server.on("Misc", "removeAdvId", new BackendServer.Call() {
            public JsonElement answer(Req r) throws Fail {
                String advId = r.need("advId");
                boolean had = false;
                for (Iterator<JsonObject> it = store.suggestions.iterator(); it.hasNext(); ) {
                    if (advId.equals(Json.str(it.next(), "advId"))) {
                        it.remove();
                        had = true;
                    }
                }
                return yes(had);
            }
        });
    }

    private static void checkPassword(String pwd) throws Fail {
        if (pwd.length() < 6) {
            throw new Fail(BackendServer.PASSWORD, "The password needs at least 6 characters");
        }
    }

    private static void passwordIfAny(User u, Req r) throws Fail {
        if (r.p("pwd") != null && (u.pwd == null || !u.pwd.equals(r.p("pwd")))) {
            throw new Fail(BackendServer.AUTHENTICATION, "Wrong password");
        }
    }

    /** The guest account of the request, which a sign-up turns into a full account. */
    private User guestOf(Req r) {
        User u = store.optUser(r);
        return u != null && u.guest ? u : null;
    }

    /** Login calls carry the user topic (D-deviceId) and may carry the table the diner sits at. */
    private void joinTable(User u, Req r) throws Fail {
        if (r.p("htTopicId") != null) u.userTopic = r.p("htTopicId");
        if (r.p("tTopicId") != null) {
            u.tableTopic = r.p("tTopicId");
            u.tableOrderType = r.integer("tOrderType", 0);
        }
    }

    /** Takes names, phone, addresses and favourites from a userProfile JSON. */
    private void applyProfile(User u, JsonElement profile) {
        if (profile == null || !profile.isJsonObject()) return;
        JsonObject p = profile.getAsJsonObject();
        if (Json.str(p, "FN") != null) u.fn = Json.str(p, "FN");
        if (Json.str(p, "LN") != null) u.ln = Json.str(p, "LN");
        if (Json.str(p, "phoneNo") != null) u.phoneNo = Json.str(p, "phoneNo");
        if (Json.str(p, "intPhoneNo") != null) u.intPhoneNo = Json.str(p, "intPhoneNo");
        if (p.has("valPhone")) u.valPhone = Json.bool(p, "valPhone");
        for (JsonElement a : Json.array(p, "DelAddrs")) {
            JsonObject copy = a.getAsJsonObject().deepCopy();
            copy.remove("internalId");
            copy.addProperty("id", u.nextAddressId++);
            u.addresses.add(copy);
        }
        for (JsonElement f : Json.array(p, "Fav")) {
            u.favourites.add(Json.str(f.getAsJsonObject(), "rId") + "/" + Json.str(f.getAsJsonObject(), "lId"));
        }
        if (u.defAdd < 0 && !u.addresses.isEmpty()) u.defAdd = u.addresses.get(0).get("id").getAsInt();
    }

    private static JsonObject findAddress(User u, int id) {
        for (JsonObject a : u.addresses) {
            if (a.get("id").getAsInt() == id) return a;
        }
        return null;
    }

    private User merchant(String rId, String email) {
        for (User u : store.usersByName.values()) {
            if (u.merchant && rId.equals(u.merchantRId) && email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    /** The AccountAdapter answer; "loggedIn" comes first because the parser reads it first. */
    private JsonObject account(User m, boolean withAddresses) {
        int[] p = store.points(m, m.merchantRId);
        JsonArray addresses = new JsonArray();
        if (withAddresses) {
            for (JsonObject a : m.addresses) {
                addresses.add(Json.obj("street", Json.str(a, "s"), "streetNo", Json.str(a, "sNr"), "city", Json.str(a, "c"),
                        "state", Json.str(a, "st"), "zip", Json.str(a, "z"), "country", Json.str(a, "co")));
            }
        }
        return Json.obj("loggedIn", true, "ServerUsername", m.username, "ServerAccessToken", m.token, "HistoryTopic", m.historyTopic,
                "id", m.id, "firstName", m.fn, "lastName", m.ln, "email", m.email, "currentPoints", p[0], "spentPoints", p[1],
                "addresses", addresses);
    }

    private JsonObject order(String univId, User u) throws Fail {
        for (JsonObject o : store.orders) {
            if ((univId.equals(Json.str(o, "univId")) || univId.equals(Json.str(o, "oId"))) && u.id.equals(Json.str(o, "userId"))) return o;
        }
        throw new Fail(BackendServer.NOT_FOUND, "No such order");
    }
}
