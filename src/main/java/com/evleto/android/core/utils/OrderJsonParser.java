/*
 * Streams JSON through Gson's JsonReader into the app's menu, customer, address and order models,
 * with one static method per kind of JSON object or array. Most methods expect the reader to sit
 * just before the value they own and consume that value, stepping over unknown keys and JSON nulls
 * with skipValue, so the reader lands on the next token. That lets parseMenuEntry, parseCustomer
 * and parseOrder hand nested values to the smaller parsers one after another. Many object parsers
 * catch IOException themselves, print or log it, and return what they built so far or null.
 * Helpers that declare IOException pass it up to the nearest caller that catches it.
 */
package com.evleto.android.core.utils;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.CouponListAdapter2;
import com.evleto.android.core.adapters.TransactionParser;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.cart.SimpleLineItem;
import com.evleto.android.core.format.CurrencyProvider;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.format.PersonHelper;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.AmountCache;
import com.evleto.android.core.model.ConditionSet;
import com.evleto.android.core.model.ExtendedSettings;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuOption;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Payment;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Profile;
import com.evleto.android.core.model.ProfileData;
import com.evleto.android.core.model.Reminder;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.Transaction;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ref.DeferredRef;
import com.evleto.android.core.ref.ItemRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds only static methods and the log tag, with no instance state; the singletons read while
 * building models (CurrencyProvider, TranslationResolver, MenuItemLookup, CoreManager's session)
 * are the only shared state these methods touch.
 */
public class OrderJsonParser {

    /**
     * Class.toString() yields "class " followed by the fully qualified name, so debug lines are
     * tagged with that whole string rather than the simple class name.
     */
    private static final String TAG = OrderJsonParser.class.toString();

    /**
     * Reads one menu entry object and returns the model chosen by entryType: 0 and 2 start from
     * ExtendedSettings, 1 from MenuItem2, and any other value leaves the entry null. Option groups
     * found under "options" are put into outOptionAbbrMap under their trimmed key, so a caller can
     * pass one map across many entries to gather their groups. Returns null for an unknown
     * entryType or when beginObject throws; on a later IOException the partly filled entry is
     * returned after the message is logged.
     */
    public static MenuItem2 parseMenuEntry(JsonReader jsonReader, Map<String, ModifierGroup> outOptionAbbrMap, int entryType){
        MenuItem2 entry = null;
        try {
            jsonReader.beginObject();
            if(entryType == 0) {
                entry = new ExtendedSettings(CurrencyProvider.getInstance());
            } else if(entryType == 1) {
                entry = new MenuItem2(CurrencyProvider.getInstance());
            } else if(entryType == 2) {
                entry = new ExtendedSettings(CurrencyProvider.getInstance());
            }

            // id and type stay in locals because the id is written to the entry only when "type"
            // is read: if "type" comes before "id" in the JSON, setId receives null, and with no
            // "type" key the id is never set.
            String id = null;
            MenuItem2.EntryType type = null;
            // currentName carries a field name between iterations: null means read the next name
            // from the stream, while a non-null value is a name parseWineField has already
            // consumed and handed back.
            String currentName = null;
            while(jsonReader.hasNext()){
                // a name already read by the wine parser is handled without reading a new one
                String pendingName = null;
                if(currentName == null){
                    currentName = jsonReader.nextName();
                }

                // JSON nulls are stepped over for every key, including a name handed back by
                // parseWineField, so no setter below is called on a null token.
                if(jsonReader.peek().equals(JsonToken.NULL)){
                    jsonReader.skipValue();
                } else if(currentName.equals("id")){
                    id = jsonReader.nextString();
                } else if(currentName.equalsIgnoreCase("sku")){
                    // With no known entryType there is nothing to fill, so the loop stops at the
                    // first field that needs an entry and the reader is left inside this object.
                    if(entry == null) break;
                    entry.setSku(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("baseId")){
                    if(entry == null) break;
                    entry.setBaseId(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("fbId")){
                    if(entry == null) break;
                    entry.setFbId(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("name")){
                    if(entry == null) break;
                    entry.setName(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("type")){ // the id read so far is applied here
                    type = MenuItem2.EntryType.fromCode(jsonReader.nextInt());
                    // Only an entry started as ExtendedSettings (entryType 0) can change class: an
                    // ENTRY type replaces it with a MenuItem2 built from it, and every field read
                    // after this point goes to the new object. For entryType 1 and 2 the parsed
                    // type is only kept in the local that drives the wine check below.
                    if(entryType == 0) {
                        if(type == MenuItem2.EntryType.ENTRY) {
                            ExtendedSettings wine = (ExtendedSettings)entry;
                            entry = new MenuItem2(wine);
                        }
                        entry.setEntryType(type);
                    }
                    if(entry != null) entry.setId(id);
                } else if(currentName.equalsIgnoreCase("price")){
                    if(entry == null) break;
                    entry.setPrice(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("packFee")){
                    if(entry == null) break;
                    entry.setPackFee(jsonReader.nextDouble(), false);
                } else if(currentName.equalsIgnoreCase("flags")){
                    if(entry == null) break;
                    entry.setFlags(jsonReader.nextInt());
                } else if(currentName.equalsIgnoreCase("description")){
                    if(entry == null) break;
                    entry.setDescription(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("imageSize")){
                    if(entry == null) break;
                    entry.setImageSize(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("image")){
                    if(entry == null) break;
                    entry.setImage(jsonReader.nextString());
                } else if(currentName.equalsIgnoreCase("spInstr")){
                    if(entry == null) break;
                    entry.setSpInstr(jsonReader.nextBoolean());
                } else if(currentName.equalsIgnoreCase("dscs")){
                    if(entry == null) break;
                    // "dscs" holds an array of strings that parseDescriptions stores as the
                    // entry's discount codes.
                    parseDescriptions(entry, jsonReader);
                } else if(currentName.equalsIgnoreCase("options")){
                    if(entry == null) break;
                    // The shared map and the entry's option references are filled together, so the
                    // entry's ItemRef keys line up with keys in outOptionAbbrMap.
                    parseMenuOptions(jsonReader, outOptionAbbrMap, entry);
                } else if(type == MenuItem2.EntryType.WINE) {
                    // parseWineField consumes a run of consecutive wine keys and returns the first
                    // name it does not know, already read from the stream. Example: with keys
                    // producer, region, price in that order, it is called with "producer", reads
                    // "region" itself, stops at "price" and returns it, so the next iteration
                    // dispatches "price" without calling nextName.
                    pendingName = parseWineField(jsonReader, (ExtendedSettings)entry, currentName);
                    // When the handed-back name is the one passed in, no wine key matched, so its
                    // value is still unread and is skipped here; clearing pendingName makes the
                    // next iteration read a fresh name.
                    if(pendingName != null && pendingName.equals(currentName)) {
                        jsonReader.skipValue();
                        pendingName = null;
                    }
                } else {
                    jsonReader.skipValue();
                }
                // A null pendingName makes the next pass read a new name; a non-null one is
                // dispatched on the next pass without reading, which keeps the name and its value
                // paired.
                currentName = pendingName;
            }
            // endObject is called only when an entry exists; after the early break for an unknown
            // entryType the closing brace is not consumed and only the debug message is written.
            if(entry != null) {
                jsonReader.endObject();
            } else {
                CoreUtils.logDebug(TAG, "Error parsing MenuEntry content. There was no type specified ");
            }
        } catch (IOException e) {
            CoreUtils.logDebug(TAG, "Error parsing MenuEntry content " + e.getMessage());
        }
        return entry;
    }

    /**
     * Reads the "options" object, whose names are option-group keys and whose values are
     * option-set objects. For each group parsed, the entry gets an ItemRef on the trimmed key and
     * the shared map gets the group under the same key; a later group with the same trimmed key
     * replaces the earlier one in the map.
     */
    private static void parseMenuOptions(JsonReader jsonReader, Map<String, ModifierGroup> outOptionAbbrMap, MenuItem2 entry) throws IOException {
        jsonReader.beginObject();
        while(jsonReader.hasNext()){
            // The raw name is cut with CoreUtils.takeBeforeDoubleSemicolon before use, so the
            // entry reference, the group's own key and the map key are all the same trimmed
            // string.
            String key = CoreUtils.takeBeforeDoubleSemicolon(jsonReader.nextName());
            ModifierGroup group = parseOptionSet(jsonReader);
            // parseOptionSet returns null only when beginObject itself throws; such a value is
            // then not linked to the entry or the map.
            if(group != null) {
                entry.addOption(new ItemRef(key, TranslationResolver.getInstance()));
                group.setKey(key);
                outOptionAbbrMap.put(key, group);
            }
        }
        jsonReader.endObject();
    }

    /**
     * Builds a ProfileData lazily: it is created only when a key yields something worth storing,
     * so an object with nothing but nulls, empty strings or unknown keys returns null. Text fields
     * ignore empty strings, while the integer "defAdd" and the three boolean keys create the
     * profile even for 0 or false. Keys match case-sensitively, and reader errors pass to the
     * caller.
     */
    public static ProfileData parseCustomer(JsonReader jsonReader) throws IOException {
        ProfileData customer = null;
        jsonReader.beginObject();
        while(jsonReader.hasNext()){
            String key = jsonReader.nextName();
            if(jsonReader.peek().equals(JsonToken.NULL)){
                jsonReader.skipValue();
            } else if("FN".equals(key)){
                String id = jsonReader.nextString();
                if(!TextUtils.isEmpty(id)){
                    if(customer == null) customer = new ProfileData();
                    customer.setId(id);
                }
            } else if("LN".equals(key)){
                String name = jsonReader.nextString();
                if(!TextUtils.isEmpty(name)){
                    if(customer == null) customer = new ProfileData();
                    customer.setName(name);
                }
            } else if("Email".equals(key)){
                String email = jsonReader.nextString();
                if(!TextUtils.isEmpty(email)){
                    if(customer == null) customer = new ProfileData();
                    customer.setEmail(email);
                }
            } else if("AId".equals(key)){
                String phone = jsonReader.nextString();
                if(!TextUtils.isEmpty(phone)){
                    if(customer == null) customer = new ProfileData();
                    customer.setPhone(phone);
                }
            } else if("DelAddrs".equals(key)){
                // parseAddresses returns null for an empty array or one whose entries all fail,
                // and this check keeps such a value from creating the profile.
                List<Address3> addresses = parseAddresses(jsonReader);
                if(addresses != null){
                    if(customer == null) customer = new ProfileData();
                    customer.addPayments(addresses);
                }
            } else if("Fav".equals(key)){
                // Favorites follow the same rule: a null list, from an empty array or entries
                // lacking ids, adds nothing and creates nothing.
                List<Shortcut> shortcuts = parseFavorites(jsonReader);
                if(shortcuts != null){
                    if(customer == null) customer = new ProfileData();
                    customer.addDevices(shortcuts);
                }
            } else if("defAdd".equals(key)){
                // defAdd is read as an int and stored through setVersion; the profile is created
                // even when the number is 0.
                int id = jsonReader.nextInt();
                if(customer == null) customer = new ProfileData();
                customer.setVersion(id);
            } else if("phoneNo".equals(key)){
                String avatar = jsonReader.nextString();
                if(!TextUtils.isEmpty(avatar)){
                    if(customer == null) customer = new ProfileData();
                    customer.setAvatar(avatar);
                }
            } else if("intPhoneNo".equals(key)){
                String token = jsonReader.nextString();
                if(!TextUtils.isEmpty(token)){
                    if(customer == null) customer = new ProfileData();
                    customer.setToken(token);
                }
            } else if("valPhone".equals(key)){
                boolean verified = jsonReader.nextBoolean();
                if(customer == null) customer = new ProfileData();
                customer.setVerified(verified);
            } else if("valEmail".equals(key)){
                boolean active = jsonReader.nextBoolean();
                if(customer == null) customer = new ProfileData();
                customer.setActive(active);
            } else if("notifByEmail".equals(key)){
                boolean premium = jsonReader.nextBoolean();
                if(customer == null) customer = new ProfileData();
                customer.setPremium(premium);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return customer;
    }

    /**
     * Returns null rather than an empty list when no valid favorite is found; entries missing
     * either id are dropped because parseFavorite returns null for them. A read error is printed,
     * and the favorites read before it are still returned.
     */
    private static List<Shortcut> parseFavorites(JsonReader jsonReader) {
        List<Shortcut> list = null;
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                Shortcut next = parseFavorite(jsonReader);
                if(next != null) {
                    if(list == null) list = new ArrayList<>();
                    list.add(next);
                }
            }
            jsonReader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Collects non-null addresses in array order and returns null when none were added. A read
     * error is printed here, so callers see either the addresses read so far or null, never an
     * exception.
     */
    private static List<Address3> parseAddresses(JsonReader jsonReader) {
        List<Address3> list = null;
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                Address3 next = parseAddress(jsonReader);
                if(next != null) {
                    if(list == null) list = new ArrayList<>();
                    list.add(next);
                }
            }
            jsonReader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads rId and lId and builds a Shortcut only when both pass the isNullOrEmpty check. The
     * whole object is consumed before that check, so the reader is aligned whether or not a
     * Shortcut results.
     */
    private static Shortcut parseFavorite(JsonReader jsonReader) {
        Shortcut shortcut = null;
        try {
            jsonReader.beginObject();
            String restaurantId = null;
            String locationId = null;
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("rId".equals(key)) {
                    restaurantId = jsonReader.nextString();
                } else if ("lId".equals(key)) {
                    locationId = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

            if(!CurrencySymbols.isNullOrEmpty(restaurantId) && !CurrencySymbols.isNullOrEmpty(locationId)) {
                shortcut = new Shortcut(restaurantId, locationId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return shortcut;
    }

    /**
     * Creates the Address3 only when a recognised non-null key is met, so an empty object, or one
     * holding only nulls and unknown keys, returns null. Where two keys are listed in one branch,
     * either spelling fills the same setter. Each key is tied to the setter in its branch, so
     * changing one branch affects only that key.
     */
    public static Address3 parseAddress(JsonReader jsonReader) {
        Address3 address = null;
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("s".equals(key) || "street".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setStreet(jsonReader.nextString());
                } else if ("sNr".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setCity(jsonReader.nextString());
                } else if ("c".equals(key) || "city".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setState(jsonReader.nextString());
                } else if ("z".equals(key) || "zip".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setCountry(jsonReader.nextString());
                } else if ("st".equals(key) || "state".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setZip(jsonReader.nextString());
                } else if ("co".equals(key) || "country".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setUnit(jsonReader.nextString());
                } else if ("id".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setFlags(jsonReader.nextInt());
                } else if ("bn".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setContactName(jsonReader.nextString());
                } else if ("ap".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setLabel(jsonReader.nextString());
                } else if ("fl".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setInstructions(jsonReader.nextString());
                } else if ("oi".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setPhoneNumber(jsonReader.nextString());
                } else if ("origlt".equals(key) || "origlat".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setLatitude(jsonReader.nextDouble());
                } else if ("origlg".equals(key) || "origlng".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setLongitude(jsonReader.nextDouble());
                } else if ("lt".equals(key) || "lat".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setAccuracy(jsonReader.nextDouble());
                } else if ("lg".equals(key) || "lng".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setAltitude(jsonReader.nextDouble());
                } else if ("flags".equals(key)) {
                    if (address == null) address = new Address3();
                    address.setType(jsonReader.nextInt());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Creates the ModifierGroup as soon as the object opens, so a non-null group is returned even
     * if a later read fails; null comes back only when beginObject throws an IOException. The
     * helpers for "os", "dc" and "ups" throw rather than catch, so a failure inside any of them
     * lands in this method's catch and is logged.
     */
    public static ModifierGroup parseOptionSet(JsonReader jsonReader) {
        ModifierGroup group = null;
        try {
            jsonReader.beginObject();
            group = new ModifierGroup();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("n".equals(key)) {
                    group.setLabel(jsonReader.nextString());
                } else if ("t".equals(key)) {
                    // The numeric "t" code is turned into an OptionType through fromCode, and the
                    // result is set as read.
                    group.setType(ModifierGroup.OptionType.fromCode(jsonReader.nextInt()));
                } else if ("aId".equals(key)) {
                    group.setDescription(jsonReader.nextString());
                } else if ("f".equals(key)) {
                    group.setServiceTypes(jsonReader.nextInt());
                } else if ("os".equals(key)) {
                    parseOptionSetItems(jsonReader, group);
                } else if ("dc".equals(key)) {
                    parseOptionConditions(jsonReader, group);
                } else if ("ups".equals(key)) {
                    parseOptionMaps(jsonReader, group);
                } else if ("maxSel".equals(key)) {
                    // maxSel is an int stored through setPosition.
                    group.setPosition(jsonReader.nextInt());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            CoreUtils.logDebug(TAG, "Error parsing MenuOptionSet content " + e.getMessage());
        }
        return group;
    }

    /**
     * Reads the "os" array; each object becomes a MenuOption tied to the group and is added with
     * addChoice after its object closes, so choices keep array order. This loop does not step over
     * JSON nulls, so every listed key is expected to hold a value of the kind its branch reads.
     */
    private static void parseOptionSetItems(JsonReader jsonReader, ModifierGroup group) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            MenuOption option = new MenuOption(group);
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if ("n".equals(key)) {
                    option.setName(jsonReader.nextString());
                } else if ("id".equals(key)) {
                    option.setId(jsonReader.nextInt());
                } else if ("t".equals(key)) {
                    option.setType(MenuOption.OptionType.fromCode(jsonReader.nextInt()));
                } else if ("of".equals(key)) {
                    option.setOffset(jsonReader.nextInt());
                } else if ("ek".equals(key)) {
                    option.setEntryKey(jsonReader.nextString());
                } else if ("ps".equals(key)) {
                    // ps is an array of price strings stored as one list in array order; an empty
                    // array sets an empty list.
                    jsonReader.beginArray();
                    List<String> list = new ArrayList<>();
                    while (jsonReader.hasNext()) {
                        list.add(jsonReader.nextString());
                    }
                    jsonReader.endArray();
                    option.setPrices(list);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            group.addChoice(option);
        }
        jsonReader.endArray();
    }

    /**
     * Reads the "dc" object into a ConditionSet: "op" sets its logic, and each element of "conds"
     * adds one list of ChoiceRules under the trimmed optSetId. A rules object is set on the group
     * even when "conds" is missing or no element yields rules.
     */
    public static void parseOptionConditions(JsonReader jsonReader, ModifierGroup group) throws IOException {
        jsonReader.beginObject();
        ConditionSet rules = new ConditionSet();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if ("op".equals(key)) {
                rules.setLogic(jsonReader.nextString());
            } else if ("conds".equals(key)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    String groupKey = null;
                    List<ConditionSet.ChoiceRule> ruleList = new ArrayList<>();
                    while (jsonReader.hasNext()) {
                        String nestedKey = jsonReader.nextName();
                        if ("optSetId".equals(nestedKey)) {
                            groupKey = CoreUtils.takeBeforeDoubleSemicolon(jsonReader.nextString());
                        } else if ("optSetCond".equals(nestedKey)) {
                            // Each optSetCond array makes one ChoiceRule and feeds it every string
                            // in array order through parse; several optSetCond keys in one element
                            // add several rules to the same list.
                            ConditionSet.ChoiceRule choiceRule = new ConditionSet.ChoiceRule();
                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                choiceRule.parse(jsonReader.nextString());
                            }
                            ruleList.add(choiceRule);
                            jsonReader.endArray();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    // Elements without any optSetCond are dropped; when optSetId is absent
                    // groupKey stays null and the rules are added under that null key.
                    if (group != null && !ruleList.isEmpty()) rules.addGroup(groupKey, ruleList);
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        group.setRules(rules);
    }

    /**
     * Builds a group's price lookup from the "ups" array as setId, then numeric map key, then
     * option id, then MenuOption. Example:
     * [{"setId":"size","maps":{"3":{"7":{"p":"1.50","pt":1}}}}] gives cache["size"][3][7] = an
     * option with prices ["1.50"], type fromCode(1) and offset 0. The AmountCache receives the
     * whole map only after the array closes, and it is then attached to the group.
     */
    public static void parseOptionMaps(JsonReader jsonReader, ModifierGroup group) throws IOException {
        AmountCache priceCalculator = new AmountCache();
        Map<String, Map<Integer, Map<Integer, MenuOption>>> transform = new HashMap<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            String key = null;
            // outMap is made fresh for each array element, so maps from different setIds never mix
            // even when their numeric keys match.
            Map<Integer, Map<Integer, MenuOption>> outMap = new HashMap<>();
            while (jsonReader.hasNext()) {
                String tag = jsonReader.nextName();
                if ("setId".equals(tag)) {
                    key = CoreUtils.takeBeforeDoubleSemicolon(jsonReader.nextString());
                } else if ("maps".equals(tag)) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String keyHash = jsonReader.nextName();
                        Map<Integer, MenuOption> outOptionMap = new HashMap<>();
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String keyOption = jsonReader.nextName();
                            // p, pt and of default to "0", 0 and 0 when absent, so every option
                            // ends up with a one-element price list and a defined type and offset.
                            String price = "0";
                            jsonReader.beginObject();
                            int pt = 0;
                            int offset = 0;
                            while (jsonReader.hasNext()) {
                                String entry = jsonReader.nextName();
                                if(entry.equals("p")) {price = jsonReader.nextString();}
                                else if(entry.equals("pt")) {pt = jsonReader.nextInt();}
                                else if(entry.equals("of")) {offset = jsonReader.nextInt();}
                                else jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                            // The MenuOption is created only after its object closes because its
                            // id comes from the object's name, not from a field inside it.
                            MenuOption option = new MenuOption(group);
                            try {
                                option.setId(Integer.parseInt(keyOption));
                            } catch (NumberFormatException e) {
                                // a non-numeric key leaves the id unset
                            }
                            List<String> list = new ArrayList<>();
                            list.add(price);
                            option.setPrices(list);
                            option.setType(MenuOption.OptionType.fromCode(pt));
                            option.setOffset(offset);
                            // Options are keyed by getId(); non-numeric names leave the id unset
                            // and so share one key, and only the last such option stays in the
                            // map.
                            outOptionMap.put(option.getId(), option);
                        }
                        jsonReader.endObject();
                        try {
                            // Integer.valueOf parses the name; a name like "3" becomes key 3,
                            // while a name that does not parse throws NumberFormatException and
                            // the map for it is not stored.
                            outMap.put(Integer.valueOf(keyHash), outOptionMap);
                        } catch (NumberFormatException e) {
                            // entries under a non-numeric key are dropped
                        }
                    }
                    jsonReader.endObject();
                } else {
                    jsonReader.skipValue();
                }
            }
            // An element without setId is read fully but not stored; a repeated setId replaces the
            // earlier map in transform.
            if (key != null) transform.put(key, outMap);
            jsonReader.endObject();
        }
        jsonReader.endArray();
        priceCalculator.setCache(transform);
        group.setPriceCalculator(priceCalculator);
    }

    /**
     * Handles a run of wine fields beginning with the name currentName, reading further names
     * itself while they keep matching, case-insensitively as in parseMenuEntry. Returns the first
     * name it does not know, already consumed, for parseMenuEntry to dispatch, or null when the
     * object has no names left after the last wine value.
     */
    private static String parseWineField(JsonReader jsonReader, ExtendedSettings wine, String currentName) throws IOException {
        do {
            String forwardName;
            // The first pass uses the name the caller already read; clearing it makes later passes
            // read their own names from the stream.
            if(currentName != null){
                forwardName = currentName;
                currentName = null;
            } else {
                forwardName = jsonReader.nextName();
            }

            if(forwardName.equalsIgnoreCase("producer")){
                wine.setFirst(jsonReader.nextString());
            } else if(forwardName.equalsIgnoreCase("region")){
                wine.setSecond(jsonReader.nextString());
            } else if(forwardName.equalsIgnoreCase("variety")){
                wine.setThird(jsonReader.nextString());
            } else if(forwardName.equalsIgnoreCase("vintage")){
                wine.setFourth(jsonReader.nextString());
            } else if(forwardName.equalsIgnoreCase("format")){
                wine.setFifth(jsonReader.nextString());
            } else {
                // Returning here leaves this name's value unread, so the caller must dispatch or
                // skip it before reading another name.
                return forwardName;
            }
        } while (jsonReader.hasNext());
        return null;
    }

    /**
     * Flattens one JSON object into Properties, keeping every key. Strings are stored as read;
     * numbers pass through nextLong, so an integral 42 is stored as "42"; booleans become "true"
     * or "false". Reader errors pass to the caller.
     */
    public static Properties parseProperties(JsonReader jsonReader) throws IOException {
        Properties properties = new Properties();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            String value = null;
            JsonToken type = jsonReader.peek();
            if(type != JsonToken.NULL){
                if(type == JsonToken.STRING) value = jsonReader.nextString();
                else if(type == JsonToken.NUMBER) value = String.valueOf(jsonReader.nextLong());
                else if(type == JsonToken.BOOLEAN) value = String.valueOf(jsonReader.nextBoolean());
                else jsonReader.skipValue();
            } else jsonReader.skipValue();
            // Mapping nulls and nested values to "" keeps every name of the object present in the
            // result, since setProperty is still called once per name.
            if(value == null) value = "";
            properties.setProperty(key, value);
        }
        jsonReader.endObject();
        return properties;
    }

    /**
     * Reads the "dscs" string array into a new list in array order and hands it to
     * setDiscountCodes; an empty array gives an empty list.
     */
    private static void parseDescriptions(MenuItem2 entry, JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();

        List<String> codes = new ArrayList<>();
        while (jsonReader.hasNext()) {
            codes.add(jsonReader.nextString());
        }
        jsonReader.endArray();
        entry.setDiscountCodes(codes);
    }

    /**
     * Reads a whole order object, handing nested values to the helpers below and stepping over the
     * keys it does not keep. The Order is created once the object opens, so null is returned only
     * if beginObject throws; a later IOException is printed and the partly filled order returned.
     * Per-diner transactions under "dTxs" are held in donations and attached to diners only after
     * the whole object is read, since "sel", which creates the diners, may come before or after
     * it.
     */
    public static Order parseOrder(JsonReader jsonReader) {
        Order order = null;
        // Filled only by a "dTxs" key and assigned after order exists; it stays null otherwise,
        // which skips the matching pass at the end.
        Map<String, Payment> donations = null;
        try {
            jsonReader.beginObject();
            order = new Order();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("oId".equals(key)) {
                    order.setName(jsonReader.nextString());
                } else if ("univId".equals(key)) {
                    order.setPhone(jsonReader.nextString());
                } else if ("rId".equals(key)) {
                    // rId is written into the customer object returned by Order.getCustomer(), not
                    // into a new one.
                    order.getCustomer().setId(jsonReader.nextString());
                } else if ("restOrderId".equals(key)) {
                    order.setTimestamp(jsonReader.nextLong());
                } else if ("orderId".equals(key)) {
                    order.setCustomer(jsonReader.nextString());
                } else if ("orderType".equals(key)) {
                    order.setType(OrderType.fromValue(jsonReader.nextInt()));
                } else if ("localDate".equals(key)) {
                    order.setCreatedAt(new Date(jsonReader.nextLong()));
                } else if ("utcDate".equals(key)) {
                    // Keys like this one are listed only to consume their values: skipValue steps
                    // over the whole value, nested objects included, so the next nextName stays
                    // aligned.
                    jsonReader.skipValue();
                } else if ("updateDate".equals(key)) {
                    jsonReader.skipValue();
                } else if ("estimatedTime".equals(key)) {
                    jsonReader.skipValue();
                } else if ("estimatedDeliveryPickupTime".equals(key)) {
                    jsonReader.skipValue();
                } else if ("estDelDate".equals(key)) {
                    order.setReservationDate(new Date(jsonReader.nextLong()));
                } else if ("cancelReason".equals(key)) {
                    order.setCurrency(jsonReader.nextString());
                } else if ("price".equals(key)) {
                    order.setSubtotal(jsonReader.nextDouble());
                } else if ("surcharge".equals(key)) {
                    order.setTipRate(jsonReader.nextDouble());
                } else if ("packagingFee".equals(key)) {
                    order.setDiscount(jsonReader.nextDouble(), false);
                } else if ("totalDiscountValue".equals(key)) {
                    jsonReader.skipValue();
                } else if ("totalCouponValue".equals(key)) {
                    jsonReader.skipValue();
                } else if ("points".equals(key)) {
                    order.setDiscountCount(jsonReader.nextInt());
                } else if ("earnedPoints".equals(key)) {
                    order.setItemCount(jsonReader.nextInt());
                } else if ("pointUnits".equals(key)) {
                    jsonReader.skipValue();
                } else if ("spInstr".equals(key)) {
                    order.setCardToken(jsonReader.nextString());
                } else if ("state".equals(key)) {
                    order.setOrderStatus(Order.OrderStatus.fromValue(jsonReader.nextInt()));
                } else if ("deliveryState".equals(key)) {
                    jsonReader.skipValue();
                } else if ("deliveryService".equals(key)) {
                    jsonReader.skipValue();
                } else if ("deliveryCost".equals(key)) {
                    jsonReader.skipValue();
                } else if ("orderTime".equals(key)) {
                    jsonReader.skipValue();
                } else if ("reqOrderTime".equals(key)) {
                    jsonReader.skipValue();
                } else if ("requirePOS".equals(key)) {
                    jsonReader.skipValue();
                } else if ("isRecredit".equals(key)) {
                    jsonReader.skipValue();
                } else if ("adjustment".equals(key)) {
                    // parseAdjustment returns null only when it cannot open its object; in that
                    // case the order's card is left as it was.
                    Transaction transaction = parseAdjustment(jsonReader);
                    if(transaction != null) order.setCard(transaction);
                } else if ("orderBy".equals(key)) {
                    UserAccount orderBy = parseOrderBy(jsonReader);
                    // Only the ordering user's id is kept; the rest of the parsed UserAccount is
                    // dropped.
                    if(orderBy != null) order.setSelectedItemId(orderBy.getId());
                } else if ("courier".equals(key)) {
                    Reminder courier = parseCourier(jsonReader);
                    // A courier is set whenever its object could be opened, even if reading
                    // stopped partway through it.
                    if(courier != null) order.setFulfillmentOption(courier);
                } else if ("tableNumber".equals(key)) {
                    jsonReader.skipValue();
                } else if ("restTableNumber".equals(key)) {
                    jsonReader.skipValue();
                } else if ("pickup".equals(key)) {
                    // pickup and fulfill are handled alike: the string becomes both the
                    // fulfillment Product's name and the order reference, and name2 takes the
                    // customer name as it stands at this point in the stream.
                    String address = jsonReader.nextString();
                    Product fulfillment = new Product();
                    fulfillment.setName(address);
                    fulfillment.setName2(order.getCustomer().getName());
                    order.setFulfillment(fulfillment);
                    order.setReference(address);
                } else if ("delivery".equals(key)) {
                    // The delivery object goes through parseAddress and is stored with
                    // setPaymentMethod; an object with no recognised fields yields null and leaves
                    // it unset.
                    Address3 address = parseAddress(jsonReader);
                    if(address != null) order.setPaymentMethod(address);
                } else if ("fulfill".equals(key)) {
                    String address = jsonReader.nextString();
                    Product fulfillment = new Product();
                    fulfillment.setName(address);
                    fulfillment.setName2(order.getCustomer().getName());
                    order.setFulfillment(fulfillment);
                    order.setReference(address);
                } else if ("qrCode".equals(key)) {
                    order.setPickupNote(jsonReader.nextString());
                } else if ("invoicingLocation".equals(key)) {
                    jsonReader.skipValue();
                } else if ("deliveryFee".equals(key)) {
                    parseDeliveryFee(order, jsonReader);
                } else if ("deliveryAreaId".equals(key)) {
                    order.setSource(jsonReader.nextString());
                } else if ("trs".equals(key)) {
                    // TransactionParser reads the "trs" value and its result is cast to Payment; a
                    // null result leaves the order's payment unset.
                    Payment coupon = (Payment) new TransactionParser().parseReader(jsonReader);
                    if(coupon != null) order.setPayment(coupon);
                } else if ("sel".equals(key)) {
                    // parseSelections creates the diners; their ids are what the dTxs matching
                    // pass below compares against.
                    parseSelections(order, jsonReader);
                } else if ("history".equals(key)) {
                    jsonReader.skipValue();
                } else if ("languagePack".equals(key)) {
                    // The reader itself is handed to setFlag, which has to consume exactly the
                    // languagePack value; otherwise the next nextName in this loop would fail or
                    // read the wrong token.
                    order.setFlag(jsonReader);
                } else if ("dTxs".equals(key)) {
                    // Stored aside rather than applied now because the diners these transactions
                    // belong to may not have been read yet.
                    donations = parseTransactionMap(jsonReader);
                } else if ("flags".equals(key)) {
                    order.setFlags(jsonReader.nextInt());
                } else if ("invoiceURL".equals(key)) {
                    order.setNote(jsonReader.nextString());
                } else if ("isReviewingAllowed".equals(key)) {
                    order.setConfirmed(jsonReader.nextBoolean());
                } else if ("donatedAmountInfo".equals(key)) {
                    // setSchedule receives parseDonation's result directly, which is null only
                    // when its object could not be opened.
                    order.setSchedule(parseDonation(jsonReader));
                } else if ("review".equals(key)) {
                    // The review object is parsed inline into a Feedback, stepping over nulls and
                    // unknown keys like the other parsers, and stored through setDeliveryAddress.
                    Feedback feedback = new Feedback();
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if (jsonReader.peek().equals(JsonToken.NULL)) {
                            jsonReader.skipValue();
                        } else if ("dinerId".equals(name)) {
                            feedback.setAuthor(jsonReader.nextString());
                        } else if ("restId".equals(name)) {
                            feedback.setTitle(jsonReader.nextString());
                        } else if ("createdDate".equals(name)) {
                            feedback.setDate(new Date(jsonReader.nextLong()));
                        } else if ("orderUnivId".equals(name)) {
                            feedback.setComment(jsonReader.nextString());
                        } else if ("description".equals(name)) {
                            feedback.setReference(jsonReader.nextString());
                        } else if ("rUnivId".equals(name)) {
                            feedback.setId(jsonReader.nextString());
                        } else if ("rating".equals(name)) {
                            feedback.setScore(jsonReader.nextInt());
                        } else if ("tags".equals(name)) {
                            // tags is an array of objects of which only the tagId strings are
                            // kept, and the set collapses repeated ids. A read error inside the
                            // array is caught here, so the ids gathered before it are still set on
                            // the feedback.
                            Set<String> ids = new HashSet<>();
                            try {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()) {
                                        String key1 = jsonReader.nextName();
                                        if (jsonReader.peek().equals(JsonToken.NULL)) {
                                            jsonReader.skipValue();
                                        } else if ("tagId".equals(key1)) {
                                            ids.add(jsonReader.nextString());
                                        } else {
                                            jsonReader.skipValue();
                                        }
                                    }
                                    jsonReader.endObject();
                                }
                                jsonReader.endArray();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            feedback.setTags(ids);
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    order.setDeliveryAddress(feedback);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each dTxs key is matched against diner ids from "sel"; the first diner with that id gets
        // the payment, replacing any coupon parseDiner set from the diner's own "trs". A key with
        // no matching diner is ignored. Example: dTxs {"d1": p} with diners d0 and d1 sets p on d1
        // only.
        if(donations != null) {
            for(String key: donations.keySet()) {
                for(UserAccount user: order.getItems()) {
                    if(user.getId().equals(key)) {
                        user.setCoupon(donations.get(key));
                        break;
                    }
                }
            }
        }
        return order;
    }

    /**
     * Reads the deliveryFee object: "fee" goes to setFee and "feeName" to setComment. IOException
     * is printed here rather than passed up, so parseOrder moves on to its next key.
     */
    public static void parseDeliveryFee(Order order, JsonReader jsonReader) {
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if (jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("fee".equals(key)) {
                    order.setFee(jsonReader.nextDouble());
                } else if ("feeName".equals(key)) {
                    if(jsonReader.peek() != JsonToken.NULL) {
                        order.setComment(jsonReader.nextString());
                    }
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each name in the dTxs object to the Payment that TransactionParser reads for it; null
     * values leave the name out of the map. IOException passes up to parseOrder's catch.
     */
    private static Map<String, Payment> parseTransactionMap(JsonReader jsonReader) throws IOException {
        Map<String, Payment> map = new HashMap<>();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String key = jsonReader.nextName();
            if(jsonReader.peek().equals(JsonToken.NULL)) {
                jsonReader.skipValue();
            } else {
                map.put(key, (Payment)new TransactionParser().parseReader(jsonReader));
            }
        }
        jsonReader.endObject();
        return map;
    }

    /**
     * Always returns a list, empty when the array is empty or cannot be opened; null results from
     * TransactionParser are left out. A read error mid-array is printed and the payments read so
     * far are returned.
     */
    private static List<Payment> parseTransactions(JsonReader jsonReader) {
        List<Payment> list = new ArrayList<>();
        Payment top = null;
        try {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                top = (Payment)new TransactionParser().parseReader(jsonReader);
                if(top != null) list.add(top);
            }
            jsonReader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the "sel" array of diners. Each diner is added to the order in array order; coupon
     * lists of all diners are joined into the order's reservations, and discount lines from every
     * diner collect in one shared list. Both lists are set after the array closes, even when
     * empty.
     */
    private static void parseSelections(Order order, JsonReader jsonReader) throws IOException {
        ArrayList<LineItem> discounts = new ArrayList<>();
        List<Order3> reservations = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            UserAccount diner = parseDiner(discounts, jsonReader);
            if(diner != null){
                // A diner whose id equals the session's current user's display name is flagged as
                // the current user; this reads CoreManager's session, so a current user must be
                // available before orders are parsed.
                if(diner.getId().equals(CoreManager.getInstance().getSession().getCurrentUser().getDisplayName())){
                    diner.setCurrentUser(true);
                }
                order.addItem(diner);
                // Diners without coupons add nothing, so reservations holds coupons in diner order
                // and then in each diner's own list order.
                if(diner.getOrders() != null && !diner.getOrders().isEmpty()) {
                    reservations.addAll(diner.getOrders());
                }
            }
        }
        jsonReader.endArray();
        order.setReservations(reservations);
        order.setDiscounts(discounts);
    }

    /**
     * Creates the UserAccount once its object opens and fills it key by key; the shared discounts
     * list receives this diner's "dscs" lines. parseDiscountValues tags lines with diner.getId()
     * as it is when "dscs" is read, so the id reaches those lines only when "id" comes earlier in
     * the object.
     */
    private static UserAccount parseDiner(List<LineItem> discounts, JsonReader jsonReader){
        UserAccount diner = null;
        try {
            jsonReader.beginObject();
            diner = new UserAccount();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("id".equals(key)) {
                    diner.setId(jsonReader.nextString());
                } else if ("fn".equals(key)) {
                    diner.setFirstName(jsonReader.nextString());
                } else if ("ln".equals(key)) {
                    diner.setLastName(jsonReader.nextString());
                } else if ("conf".equals(key)) {
                    diner.setCacheValid(jsonReader.nextBoolean());
                } else if ("aid".equals(key)) {
                    diner.setAvatarId(jsonReader.nextString());
                } else if ("avatarSpec".equals(key)) {
                    jsonReader.skipValue();
                } else if ("trs".equals(key)) {
                    List<Payment> donations = parseTransactions(jsonReader);
                    // Of the diner's transactions only the last in the array becomes the coupon;
                    // e.g. payments [a, b, c] leave c.
                    if(!donations.isEmpty()) {
                        diner.setCoupon(donations.get(donations.size() - 1));
                    }
                } else if ("dinerSel".equals(key)) {
                    parseSelectedItems(diner, jsonReader);
                } else if ("dscs".equals(key)) {
                    parseDiscountValues(discounts, diner.getId(), jsonReader);
                } else if ("delFee".equals(key)) {
                    // delFee arrives as a string and is converted with Double.parseDouble; a
                    // string that does not parse throws NumberFormatException, which is not an
                    // IOException and so passes out of this method.
                    diner.setCredit(Double.parseDouble(jsonReader.nextString()));
                } else if ("coupons".equals(key)) {
                    // CouponListAdapter2 reads the coupons value and its result goes into
                    // setOrders through a raw List cast; parseSelections later copies these lists
                    // into the order's reservations.
                    diner.setOrders((List) new CouponListAdapter2().parseReader(jsonReader));
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return diner;
    }

    /**
     * Appends one SimpleLineItem per array object to the shared list, each tagged with the diner
     * id passed as code. Lines are added even when their object has no known keys, so the list
     * length always equals the array length.
     */
    private static void parseDiscountValues(List<LineItem> discounts, String code, JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            SimpleLineItem discount = new SimpleLineItem();
            discount.setCode(code);
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("id".equals(key)) {
                    discount.setId(jsonReader.nextString());
                } else if ("dname".equals(key)) {
                    discount.setName(jsonReader.nextString());
                } else if ("value".equals(key)) {
                    discount.setAmount(jsonReader.nextDouble());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            discounts.add(discount);
        }
        jsonReader.endArray();
    }

    /**
     * Each line is added through PersonHelper.addEntry with false as the third argument; null
     * lines, which only arise when an entry object cannot be opened, are left out.
     */
    private static void parseSelectedItems(UserAccount diner, JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            OrderLine line = parseItemEntry(jsonReader);
            if(line != null) PersonHelper.addEntry(diner, line, false);
        }
        jsonReader.endArray();
    }

    /**
     * Lines built here are locked before any field is read. The JSON "id" number goes to
     * setQuantity and "qty" to setCount, and the item key is wrapped in a DeferredRef with the
     * MenuItemLookup instance instead of being looked up here. A read error is printed and the
     * partly filled line returned.
     */
    private static OrderLine parseItemEntry(JsonReader jsonReader) {
        OrderLine entry = null;
        try {
            jsonReader.beginObject();
            entry = new OrderLine();
            entry.setLocked(true);
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("id".equals(key)) {
                    entry.setQuantity(Integer.valueOf(jsonReader.nextInt()));
                } else if ("item".equals(key)) {
                    entry.setLineItem(new DeferredRef(jsonReader.nextString(), MenuItemLookup.getInstance()));
                } else if ("spInstr".equals(key)) {
                    entry.setNote(jsonReader.nextString());
                } else if ("qty".equals(key)) {
                    entry.setCount(jsonReader.nextInt());
                } else if ("osSel".equals(key)) {
                    parseItemOptions(entry, jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entry;
    }

    /**
     * osSel maps each option-group name to an array of ints; e.g. {"size":[2,5]} gives one
     * Selection named "size" holding 2 then 5, added to the line in object order.
     */
    private static void parseItemOptions(OrderLine entry, JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            Selection selection = new Selection(jsonReader.nextName(), TranslationResolver.getInstance());
            parseOptionValues(selection, jsonReader);
            entry.addSelection(selection);
        }
        jsonReader.endObject();
    }

    private static void parseOptionValues(Selection selection, JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            // Values are read with nextInt, so each element must be an integral number or a string
            // holding one.
            int nextInt = jsonReader.nextInt();
            selection.addSelection(nextInt);
        }
        jsonReader.endArray();
    }

    /**
     * Reads the adjustment object into a Transaction: "amount" as a string to setAmount, "reason"
     * to setCurrency, and the "state" code through TransactionStatus.fromCode. Returns null only
     * when the object cannot be opened.
     */
    private static Transaction parseAdjustment(JsonReader jsonReader) {
        Transaction adjustment = null;
        try {
            jsonReader.beginObject();
            adjustment = new Transaction();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("amount".equals(key)) {
                    adjustment.setAmount(jsonReader.nextString());
                } else if ("reason".equals(key)) {
                    adjustment.setCurrency(jsonReader.nextString());
                } else if ("state".equals(key)) {
                    adjustment.setStatus(Transaction.TransactionStatus.fromCode(jsonReader.nextInt()));
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return adjustment;
    }

    /**
     * Reads the ordering user's name and avatar fields and steps over phone, email and avatar-spec
     * values; parseOrder keeps only the id of the result.
     */
    private static UserAccount parseOrderBy(JsonReader jsonReader) {
        UserAccount orderBy = null;
        try {
            jsonReader.beginObject();
            orderBy = new UserAccount();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("id".equals(key)) {
                    orderBy.setId(jsonReader.nextString());
                } else if ("fn".equals(key)) {
                    orderBy.setFirstName(jsonReader.nextString());
                } else if ("ln".equals(key)) {
                    orderBy.setLastName(jsonReader.nextString());
                } else if ("aid".equals(key)) {
                    orderBy.setAvatarId(jsonReader.nextString());
                } else if ("avatarSpec".equals(key)) {
                    jsonReader.skipValue();
                } else if ("phone".equals(key)) {
                    jsonReader.skipValue();
                } else if ("phoneValid".equals(key)) {
                    jsonReader.skipValue();
                } else if ("email".equals(key)) {
                    jsonReader.skipValue();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orderBy;
    }

    /**
     * Besides IOException, any other exception during reading, such as an "eta" that does not
     * parse as a long, is caught here, so parseOrder gets whatever courier was built, or null when
     * the object could not be opened.
     */
    private static Reminder parseCourier(JsonReader jsonReader) {
        Reminder courier = null;
        try {
            jsonReader.beginObject();
            courier = new Reminder();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("name".equals(key)) {
                    courier.setTitle(jsonReader.nextString());
                } else if ("phone".equals(key)) {
                    courier.setBody(jsonReader.nextString());
                } else if ("eta".equals(key)) {
                    // eta is a number of milliseconds turned into a Date, as the other date fields
                    // in this class are.
                    courier.setSendAt(new Date(jsonReader.nextLong()));
                } else if ("error".equals(key)) {
                    // error is an int flag: exactly 1 sets enabled true and any other number sets
                    // false.
                    courier.setEnabled(jsonReader.nextInt() == 1);
                } else if ("delivInvoiceUrl".equals(key)) {
                    courier.setChannel(jsonReader.nextString());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return courier;
    }

    /**
     * Reads the donatedAmountInfo object into a Profile: the two url and image strings go to
     * setName and setToken, the thank-you text and image to setEmail and setPhone, and "meals" to
     * setCount. Like parseCourier it catches every exception and returns the partly filled
     * profile, or null if the object could not be opened.
     */
    private static Profile parseDonation(JsonReader jsonReader) {
        Profile donation = null;
        try {
            jsonReader.beginObject();
            donation = new Profile();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                if(jsonReader.peek().equals(JsonToken.NULL)) {
                    jsonReader.skipValue();
                } else if ("connUrl".equals(key)) {
                    donation.setName(jsonReader.nextString());
                } else if ("connImg".equals(key)) {
                    donation.setToken(jsonReader.nextString());
                } else if ("thkText".equals(key)) {
                    donation.setEmail(jsonReader.nextString());
                } else if ("thkImg".equals(key)) {
                    donation.setPhone(jsonReader.nextString());
                } else if ("meals".equals(key)) {
                    donation.setCount(jsonReader.nextInt());
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return donation;
    }

}
