/*
 * Assembles a Basket from a restaurant response object by dispatching on its top-level keys.
 * "code" and "rest" are flat objects whose fields are copied onto Basket setters. "menuMeta" and
 * "restMeta" go to private helpers that build MenuData and Branding. "locations", "discounts" and
 * the "fi" field inside "rest" are handed to other parsers reading from the same JsonReader. Each
 * helper must consume exactly one JSON value and leave the reader at the next key; unknown keys
 * are skipped for the same reason.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.command.TableRequest;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Basket;
import com.evleto.android.core.model.Branding;
import com.evleto.android.core.model.MenuData;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.cart.CartItemParser;
import com.evleto.android.core.utils.ArrayHelper;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Parses response with info of given restaurant
 * </p>
 */
public class RestResponseAdapter extends BaseResponseParser {

    /**
     * Parses response with info of given restaurant
     */
    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        // Single result object that every branch writes into. A key that repeats, or two keys that
        // reach the same setter, leave the last value read.
        final Basket basket = new Basket();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Unlike the other adapters in this package, null values are not skipped before
            // dispatch here. Only the branches that test peek() themselves accept a JSON null.
            if (name.equals("code")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    final String name1 = reader.nextName();
                    // Keys guarded by peek() != NULL (website, androidMinAppVersion, userTable)
                    // tolerate null. For example, "website": null fails the guard, matches no
                    // later name and reaches the final skipValue, leaving the field unset.
                    if (name1.equals("topicId")) {
                        // topic id is read but not used
                        reader.nextString();
                    } else if (name1.equals("restReturned")) {
                        // restReturned must be a JSON boolean; it is stored as the basket's pickup
                        // flag.
                        basket.setPickup(reader.nextBoolean());

                    } else if (name1.equals("restId")) {
                        basket.setDeliveryAddress(reader.nextString());
                    } else if (name1.equals("restName")) {
                        basket.setDeliveryNote(reader.nextString());
                    } else if (name1.equals("locId")) {
                        basket.setPaymentNote(reader.nextString());
                    } else if (name1.equals("menuId")) {
                        basket.setPaymentStatus(reader.nextString());
                    } else if (name1.equals("codeName")) {
                        basket.setPaymentReference(reader.nextString());
                    } else if (name1.equals("website")
                            && reader.peek() != NULL) {
                        basket.setTimeSlot(reader.nextString());
                    } else if (name1.equals("androidMinAppVersion")
                            && reader.peek() != NULL) {
                        basket.setNote(reader.nextString());
                    } else if (name1.equals("userTable") && reader.peek() != NULL) {
                        // parseUserTable returns null only when beginObject throws, so existing
                        // extras are replaced only by a table that was actually started.
                        final Order2 table = parseUserTable(reader);
                        if (table != null) {
                            basket.setExtras(table);
                        }
                    } else if (name1.equals("reviewAvg")) {
                        // reviewAvg and reviewCount are stored as the basket's total and quantity.
                        basket.setTotal(reader.nextDouble());
                    } else if (name1.equals("reviewCount")) {
                        basket.setQuantity(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } else if (name.equals("rest")) {

                reader.beginObject();
                // The address is created lazily by whichever address key comes first and filled by
                // the later ones. It lives only inside this block.
                Address3 address = null;
                while (reader.hasNext()) {
                    final String name2 = reader.nextName();
                    if (name2.equals("phone")) {

                        // phone is consumed without being stored, so the loop can move on to the
                        // next name.
                        reader.skipValue();
                    } else if (name2.equals("pubVer")) {
                        // pubVer is read as a long into the basket's time.
                        basket.setTime(reader.nextLong());
                    } else if (name2.equals("addrStreet")) {
                        if (address == null) {
                            address = new Address3();
                        }
                        address.setStreet(reader.nextString());
                    } else if (name2.equals("addrCity")) {
                        if (address == null) {
                            address = new Address3();
                        }
                        address.setState(reader.nextString());
                    } else if (name2.equals("addrState")) {
                        if (address == null) {
                            address = new Address3();
                        }
                        address.setZip(reader.nextString());
                    } else if (name2.equals("addrZip")) {
                        if (address == null) {
                            address = new Address3();
                        }
                        address.setCountry(reader.nextString());
                    } else if (name2.equals("addrCountry")) {
                        if (address == null) {
                            address = new Address3();
                        }
                        address.setUnit(reader.nextString());
                    } else if (name2.equals("flags")) {
                        // flags and flags1 are integers stored as the basket's mode and level.
                        basket.setMode(reader.nextInt());
                    } else if (name2.equals("flags1")) {
                        basket.setLevel(reader.nextInt());
                    } else if (name2.equals("cuisines")) {
                        basket.setKey(reader.nextString());
                    } else if (name2.equals("mapPin")) {
                        basket.setValue(reader.nextString());
                    } else if (name2.equals("menuLang")) {
                        basket.setExtra(reader.nextString());
                    } else if (name2.equals("oturl")) {
                        basket.setTableName(reader.nextString());
                    } else if (name2.equals("currency")) {
                        // currency is appended through addComment rather than set, so each
                        // occurrence adds one entry.
                        basket.addComment(reader.nextString());
                    } else if (name2.equals("gaTracker")) {
                        basket.setLabel(reader.nextString());
                    } else if (name2.equals("tw")) {
                        basket.setTitle(reader.nextString());
                    } else if (name2.equals("hasLogin")) {
                        basket.setFlag(reader.nextBoolean());
                    } else if (name2.equals("pointsForUnit")) {
                        basket.setCount(reader.nextInt());
                    } else if (name2.equals("pointsFromUnit")) {
                        basket.setCountMax(reader.nextInt());
                    } else if (name2.equals("pickupLeadTime")) {
                        basket.setCountMin(reader.nextInt());
                    } else if (name2.equals("tz")) {
                        final String tz = reader.nextString();
                        // The raw tz string is converted by CoreUtils.resolveTimeZone before it is
                        // stored as the zone.
                        basket.setZone(CoreUtils.resolveTimeZone(tz));
                    } else if (name2.equals("fi")) {
                        // infoMessages
                        final BannerListAdapter infoMessageReader = new BannerListAdapter();
                        // BannerListAdapter reads the "fi" value from the shared reader and its
                        // result becomes the basket's categories.
                        basket.setCategories(infoMessageReader
                                .readBanners(reader));

                    } else if (name2.equals("paymentServiceType")) {
                        basket.setIndex(reader.nextInt());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } else if (name.equals("menuMeta")) {

                // parsing menu meta
                basket.addLine(parseMenuMeta(reader));

            } else if (name.equals("restMeta")) {
                // parsing rest meta

                basket.addOption(parseRestMeta(reader));

            } else if (name.equals("locations")) {
                // Built with basket.getOrder().getId() as it stands when "locations" is reached,
                // so getOrder() must be non-null at that point.
                final LocationListAdapter locReader = new LocationListAdapter(
                        basket.getOrder().getId());
                final List<Product> deliveryZones = locReader.readLocations(reader);
                // A null list from readLocations leaves any items set earlier untouched.
                if (deliveryZones != null) {
                    basket.setItems(deliveryZones);
                }
            } else if (name.equals("discounts")) {

                // parsing discount list

                final CartItemParser discountListReader = new CartItemParser();
                // CartItemParser consumes the whole "discounts" value, and its result is set as
                // the basket's map.
                basket.setMap(discountListReader.parseItems(reader));
            } else {
                reader.skipValue();
            }
        }
        // Closes the root object; if reached, every nested value has been consumed.
        reader.endObject();

        return basket;
    }

    /**
     * Parse user table info
     */
    private Order2 parseUserTable(JsonReader jReader) {
        // table stays null only if beginObject throws. Once created, the Order2 is returned even
        // after a later IOException, holding the fields read so far.
        Order2 table = null;
        try {
            jReader.beginObject();
            table = new Order2();

            while (jReader.hasNext()) {
                final String name = jReader.nextName();
                if ("name".equals(name)) {
                    final String tableNo = jReader.nextString();
                    table.setLabel(tableNo);

                } else if ("tTopicId".equals(name)) {
                    final String tableTopicID = jReader.nextString();

                    // tTopicId is wrapped in a TableRequest as its transaction id and stored as
                    // the table's main item.
                    final TableRequest tableTopic = new TableRequest();
                    tableTopic.setTransactionId(tableTopicID);
                    table.setMainItem(tableTopic);

                } else if ("orderType".equals(name)) {
                    // orderType is an integer code converted by OrderType.fromValue and stored
                    // through setDiscount.
                    table.setDiscount(OrderType.fromValue(jReader.nextInt()));

                } else if ("organizerId".equals(name)) {
                    // organizerId is stored as the table's comment.
                    table.setComment(jReader.nextString());
                } else {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Parses menu meta section
     */
    private MenuData parseMenuMeta(JsonReader reader) throws IOException {

        MenuData menu = new MenuData();
        // LinkedHashMap keeps sections in array order. A repeated key replaces the earlier entry's
        // value but keeps its original position.
        Map<String, SectionTarget> map = new LinkedHashMap<String, SectionTarget>();

        reader.beginObject();
        while (reader.hasNext()) {

            String menuName = reader.nextName();
            if (menuName.equals("sections")) {
                reader.beginArray();

                while (reader.hasNext()) {

                    // Each array element yields a MenuSection and a SectionTarget that are linked
                    // to each other.
                    SectionTarget sectionTarget = new SectionTarget();
                    MenuSection section = new MenuSection();
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String catName = reader.nextName();
                        if (catName.equals("key")) {
                            section.setKey(reader.nextString());
                        } else if (catName.equals("topic")) {
                            String topic = reader.nextString();
                            sectionTarget.setTransactionId(topic);
                        } else if (catName.equals("name")) {
                            String name = reader.nextString();
                            section.setTitle(name);
                        } else if (catName.equals("desc")) {
                            String desc = reader.nextString();
                            section.setDescription(desc);
                        } else if (catName.equals("version")) {
                            int version = reader.nextInt();
                            sectionTarget.setSequence(version);
                        } else if (catName.equals("resBundle")) {
                            String resBundle = reader.nextString();
                            // resBundle is stored as the icon url and resId as the image url.
                            section.setIconUrl(resBundle);
                        } else if (catName.equals("resId")) {
                            final String resId = reader.nextString();
                            section.setImageUrl(resId);
                        } else if (catName.equals("hL")) {
                            final boolean hidden = reader.nextBoolean();
                            section.setHidden(hidden);
                        } else if (catName.equals("hL")) {
                            final boolean hidden = reader.nextBoolean();
                            section.setHidden(hidden);
                        } else if (catName.equals("fi")) {
                            final BannerListAdapter infoMessagesReader = new BannerListAdapter();
                            // A section's "fi" value is read by its own BannerListAdapter and
                            // stored as the section's option groups.
                            section.setOptionGroups(infoMessagesReader
                                    .readBanners(reader));
                        } else if (catName.equals("badge")) {
                            final String badgeLabel = reader.nextString();
                            section.setTag(badgeLabel);

                        } else {
                            reader.skipValue();
                        }
                        // The two-way link is reassigned after every field, so it exists whenever
                        // the element has at least one key. An empty object {} leaves the section
                        // and target unlinked.
                        sectionTarget.setSection(section);
                        section.setTarget(sectionTarget);
                    }

                    reader.endObject();
                    // Falls back to AUTODETECT when the display mode is still null after the
                    // element is read.
                    if (section.getDisplayMode() == null) {
                        section.setDisplayMode(MenuSection.DisplayMode.AUTODETECT);
                    }
                    // The map is keyed by the section key, so a later section with the same key
                    // replaces the earlier one.
                    map.put(section.getKey(), sectionTarget);
                }
                reader.endArray();
            } else if (menuName.equals("optionsTopic")) {
                String optionsTopic = reader.nextString();
                // nextString never returns null, so this check ignores blank or whitespace-only
                // topics and leaves any previous value in place.
                if (optionsTopic != null && optionsTopic.trim().length() > 0) {
                    menu.setOptionsTopic(optionsTopic);
                }

            } else {

                reader.skipValue();
            }
        }
        reader.endObject();
        // The map is attached once, after the whole object is read, even if it is empty.
        menu.setSections(map);
        return menu;
    }

    /**
     * 
     * Parses record with restaurant branding information
     */
    private Branding parseRestMeta(final JsonReader jReader) throws IOException {
        final Branding brand = new Branding();
        // Holds the two parsed colours so they can be passed to ArrayHelper together after the
        // loop. A missing color key leaves its slot at 0.
        final int[] result = new int[2];

        jReader.beginObject();
        while (jReader.hasNext()) {
            final String name = jReader.nextName();
            if (name.equals("color0")) {
                final String color = jReader.nextString();
                // color0 is parsed into an int and kept both on the brand and in result[0], which
                // later supplies the background colour.
                result[0] = ColorBitmapProvider.parseColor(color, "\\|");
                brand.setFirstColor(result[0]);
            } else if (name.equals("color1")) {
                final String color = jReader.nextString();
                result[1] = ColorBitmapProvider.parseColor(color, "\\|");
                brand.setSecondColor(result[1]);
            } else if (name.equals("c0Light")) {

                // c0Light must be a JSON boolean.
                brand.setFirstColorIsLight(jReader.nextBoolean());
            } else if (name.equals("bgPath")) {
                final String path = jReader.nextString();
                brand.setBgPath(path);
            } else if (name.equals("logoPath")) {
                final String path = jReader.nextString();
                brand.setLogoPath(path);
            } else if (name.equals("logoSquarePath")
                    && jReader.peek() != NULL) {
                // logoSquarePath alone accepts null in this loop. A null value fails the guard,
                // falls to the final else and is consumed there.
                final String path = jReader.nextString();
                brand.setLogoSquarePath(path);
            } else if (name.equals("lc0")) {
                final String color = jReader.nextString();
                final int brushColor = ColorBitmapProvider.parseColor(color, "\\|");
                // lc0 and lc1 are parsed with the same colour parser but stored as border width
                // and height.
                brand.setBorderWidth(brushColor);

            } else if (name.equals("lc1")) {
                final String color = jReader.nextString();
                final int brushColor = ColorBitmapProvider.parseColor(color, "\\|");
                brand.setBorderHeight(brushColor);
            } else if (name.equals("plate0Spec")) {
                final String plate = jReader.nextString();
                // plate0Spec and plate1Spec are kept as raw strings.
                brand.setPlate0Spec(plate);

            }else if (name.equals("plate1Spec")) {
                final String plate = jReader.nextString();
                brand.setPlate1Spec(plate);
                
            } else {
                jReader.skipValue();
            }
        }
        jReader.endObject();
        // Background and foreground are read from result only after ArrayHelper.normalize has been
        // given the array. Any change it makes to the entries shows up in bg and fg, but not in
        // the first and second colours set earlier.
        ArrayHelper.normalize(result);
        brand.setBgColor(result[0]);
        brand.setFgColor(result[1]);
        return brand;
    }

}
