/*
 * Stores restaurant data in SQLite tables and rebuilds model objects from them: place rows,
 * per-location rows with their phone numbers and delivery areas, ordered menu sections,
 * claimed-code info, recent visits, and JSON blobs kept in a shared misc table. Writes are wrapped
 * in DatabaseOperation callbacks passed to the inherited execute method, and reads go through the
 * inherited query method, closing each cursor in a finally block. Rows are tied together by
 * placeId, then by locationId for each location; menu sections and code info are also keyed by the
 * session's email as menuId and by the claimed code. findPlace reads the place row first, then
 * calls findLocations, which runs one phone-number query and one delivery-area query for each
 * location row.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evleto.android.core.adapters.BannerListAdapter;
import com.evleto.android.core.adapters.CuisineMenuAdapter;
import com.evleto.android.core.adapters.TagConfigAdapter;
import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Branding;
import com.evleto.android.core.model.ContactInfo;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuData;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.cart.CartItemParser;
import com.evleto.android.core.storage.sqlite.ColumnSchemas.Tables;
import com.evleto.android.core.utils.ArrayHelper;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.PlateSpecUtils;
import com.lormevo.android.widgets.storage.ReadWriteStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Restaurant, Product, MenuSection and ContactInfo objects to column values and back. Each
 * writer has a matching reader, so a column added on one side must be added on the other. Three
 * writers (recordRecentPlace, replacePlaceData, savePlace) are synchronized on this instance; the
 * delete and misc-table writers are not.
 */
public class PlaceDatabase extends StorageAccessor {

    public PlaceDatabase(ReadWriteStorage defaultDB) {
        super(defaultDB);
    }

    /**
     * Keeps one recentPlaces row per placeId and locationId pair. The old row is deleted and a
     * fresh one inserted, so a repeat visit refreshes visitedAt instead of adding a second row.
     * place.getSelectedProduct() must be non-null, because its name is read.
     */
    public synchronized void recordRecentPlace(final Restaurant place) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                // locationId here comes from place.getId(), while the other tables take it from
                // each Product's getLocationId().
                db.delete("recentPlaces", "placeId = ? and locationId = ?", new String[]{place.getPlaceId(), place.getId()});
                ContentValues values = new ContentValues();
                values.put("placeId", place.getPlaceId());
                values.put("locationId", place.getId());
                // Wall-clock milliseconds at the moment of the write, so ordering by this column
                // puts the newest visit last.
                values.put("visitedAt", System.currentTimeMillis());
                values.put("name", place.getSelectedProduct().getName());
                values.put("code", place.getCodeClaimed());
                db.insertOrThrow("recentPlaces", null, values);
                return null;
            }
        });
    }
    
    /**
     * Swaps every stored row for a place for the data in place and mutableSections. All old rows
     * are deleted first, then new ones are inserted in the same callback. If an insert fails,
     * insertOrThrow throws SQLException and the remaining rows are not written. A null
     * mutableSections deletes the old sections but writes none. A place with no session keeps its
     * old menu sections and gets no codeInfo row.
     */
    public synchronized void replacePlaceData(final Restaurant place, final List<MenuSection> mutableSections) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                // nuke current locations data
                db.delete("places", "placeId = ?", new String[]{place.getPlaceId()});
                // The child tables are cleared by placeId alone. This removes phone numbers and
                // delivery areas for every location of the place, including locations missing from
                // the new product list.
                db.delete("locations", "placeId = ?", new String[]{place.getPlaceId()});
                db.delete("phoneNumbers", "placeId = ?", new String[]{place.getPlaceId()});
                db.delete("deliveryAreas", "placeId = ?", new String[]{place.getPlaceId()});

                // nuke current code data info
                db.delete("codeInfo", "code = ?", new String[] { place.getCodeClaimed() });

                //nuke current menu sections
                if (place.getSession() != null) {
                    // Sections are scoped by both place and menu, so only those of the session's
                    // current menu (its email) are removed; sections stored under another menuId
                    // stay.
                    db.delete("menuSections", "placeId = ? and menuId = ?", new String[] { place.getPlaceId(), place.getSession().getEmail()});
                }
 
                // insert new place info
                ContentValues values = new ContentValues();
                // The place row is written before its children. fillPlaceValues reads
                // getBranding() without a null check, so the place must carry a Branding.
                fillPlaceValues(values, place);
                db.insertOrThrow("places", null, values);

                // The loop index becomes the stored position, and findMenuSections orders by it.
                // Sections passed as [A, B, C] get positions 0, 1 and 2 and come back in the same
                // order.
                if (mutableSections != null) {
                    for (int index = 0; index < mutableSections.size(); index++) {
                        values = new ContentValues();
                        fillMenuSectionValues(values, mutableSections.get(index), index, place);
                        db.insertOrThrow("menuSections", null, values);
                    }
                }
            
                // Each product becomes one locations row, followed by its phone numbers and
                // delivery areas. The child rows carry the product's locationId, which is what
                // findPhoneNumbers and findDeliveryAreas filter on.
                if (place.getProducts() != null) {
                    for (Product product : place.getProducts()) {
                        // insert new LocationInfo
                        values = new ContentValues();
                        fillLocationValues(values, product, place);
                        db.insertOrThrow("locations", null, values);

                        if (product.getGroups() != null) {
                            // A null groups list writes no phoneNumbers rows. On read,
                            // findPhoneNumbers returns null for such a location and findLocations
                            // then leaves its groups unset.
                            for (KeyValue contact : product.getGroups()) {
                                values = new ContentValues();
                                values.put("name", contact.getKey());
                                values.put("phoneNo", contact.getValue());
                                values.put("placeId", place.getPlaceId());
                                values.put("locationId", product.getLocationId());
                                db.insertOrThrow("phoneNumbers", null, values);
                            }
                        }

                        if (product.getPortions() != null) {
                            // Areas are inserted in list order. findDeliveryAreas reads them back
                            // sorted by ROWID, which keeps that order.
                            for (DeliveryZone area : product.getPortions()) {
                                values = new ContentValues();
                                values.put("placeId", place.getPlaceId());
                                values.put("locationId", product.getLocationId());
                                values.put("areaId", area.getName());
                                values.put("name", area.getColor());
                                values.put("description", area.getLabel());
                                // A null ranges object or a null shape is stored as an empty
                                // string, not SQL NULL, so the fees and geoArea columns always
                                // hold text.
                                values.put("fees", area.getRanges() != null ? area.getRanges().getSummary() : "");
                                values.put("averageDelay", area.getSortOrder());
                                values.put("geoArea", area.getShape() != null ? area.getShape().toWkt() : "");
                                values.put("flags", area.getEstimatedMinutes());
                                values.put("minDeliveryOrderValue", area.getDeliveryFee());
                                db.insertOrThrow("deliveryAreas", null, values);
                            }
                        }
                    }
                }

                // The codeInfo row ties the claimed code to the session fields. readCodeInfo maps
                // the same columns back onto a ContactInfo.
                if (place.getSession() != null) {
                    values = new ContentValues();
                    values.put("code", place.getCodeClaimed());
                    values.put("menuId", place.getSession().getEmail());
                    values.put("locationId", place.getSession().getPhone());
                    // A null website is stored as the literal "NA". After a round trip through
                    // findCodeInfo, such a session reports "NA" as its website, not null.
                    values.put("name", place.getSession().getWebsite() != null ? place.getSession().getWebsite() : "NA");
                    values.put("optionTopicId", place.getSession().getAddress());
                    db.insertOrThrow("codeInfo", null, values);
                }

                return null;
            }
        });
    }

    /**
     * Writes the same place, location, phone-number and delivery-area rows as replacePlaceData.
     * Unlike it, this deletes nothing first and writes no menu sections or codeInfo row. Existing
     * rows for the place stay as they are, and a row the schema rejects makes insertOrThrow throw
     * SQLException.
     */
    public synchronized void savePlace(final Restaurant place) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                // insert new place info
                ContentValues values = new ContentValues();
                fillPlaceValues(values, place);
                db.insertOrThrow("places", null, values);

                if (place.getProducts() != null) {
                    for (Product product : place.getProducts()) {
                        // insert new LocationInfo
                        values = new ContentValues();
                        fillLocationValues(values, product, place);
                        db.insertOrThrow("locations", null, values);

                        if (product.getGroups() != null) {
                            for (KeyValue contact : product.getGroups()) {
                                values = new ContentValues();
                                values.put("name", contact.getKey());
                                values.put("phoneNo", contact.getValue());
                                values.put("placeId", place.getPlaceId());
                                values.put("locationId", product.getLocationId());
                                db.insertOrThrow("phoneNumbers", null, values);
                            }
                        }

                        if (product.getPortions() != null) {
                            for (DeliveryZone area : product.getPortions()) {
                                values = new ContentValues();
                                values.put("placeId", place.getPlaceId());
                                values.put("locationId", product.getLocationId());
                                values.put("areaId", area.getName());
                                values.put("name", area.getColor());
                                values.put("description", area.getLabel());
                                values.put("fees", area.getRanges() != null ? area.getRanges().getSummary() : "");
                                values.put("averageDelay", area.getSortOrder());
                                values.put("geoArea", area.getShape() != null ? area.getShape().toWkt() : "");
                                values.put("flags", area.getEstimatedMinutes());
                                values.put("minDeliveryOrderValue", area.getDeliveryFee());
                                db.insertOrThrow("deliveryAreas", null, values);
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Builds one locations row from a product. Most text columns fall back to an empty string when
     * the product or its address lacks the value, so these columns are rarely NULL.
     */
    private void fillLocationValues(ContentValues values, Product product, Restaurant place) {
        values.put("placeId", place.getPlaceId());
        values.put("name", product.getName() != null ? product.getName() : "");
        values.put("address", product.getAddress() != null && product.getAddress().getStreet() != null ? product.getAddress().getStreet() : "");
        values.put("city", product.getAddress() != null && product.getAddress().getState() != null ? product.getAddress().getState() : "");
        values.put("state", product.getAddress() != null && product.getAddress().getZip() != null ? product.getAddress().getZip(): "");
        values.put("zip", product.getAddress() != null && product.getAddress().getCountry() != null ? product.getAddress().getCountry() : "");
        values.put("country", product.getAddress() != null && product.getAddress().getUnit() != null ? product.getAddress().getUnit() : "");
        // With no address, both coordinates are stored as -1.0, not NULL.
        values.put("latitude", product.getAddress() != null ? product.getAddress().getAccuracy() : -1d);
        values.put("longitude", product.getAddress() != null ? product.getAddress().getAltitude() : -1d);
        values.put("openedTimes", product.getBasePrice() != null ? product.getBasePrice().getText() : "");
        values.put("delTimes", product.getPrice() != null ? product.getPrice().getText() : "");
        // A null locationId is stored as an empty string. Child rows for that product still carry
        // the raw null from getLocationId(), so they will not match this row's empty string on
        // read.
        values.put("locationId", product.getLocationId() != null ? product.getLocationId() : "");
        values.put("flags", product.getFlags());
        values.put("flags1", product.getFlags1());
        values.put("disabledAnalytics", product.isDisabledAnalytics());
        values.put("pickupLeadTime", product.getPickupLeadTime());
        values.put("minDelOrder", product.getWeight());
        values.put("code", product.getCode() != null ? product.getCode() : "");
        values.put("scheduleExceptions", product.getStepsJson());
        values.put("resourceVersions", product.getDescriptionsJson());
    }

    /**
     * Builds one menuSections row. place.getSession() must be non-null; replacePlaceData only
     * calls this when mutableSections is non-null, and it throws NullPointerException if the
     * session is missing.
     */
    private void fillMenuSectionValues(ContentValues values, MenuSection section, int index, Restaurant place) {
        values.put("placeId", place.getPlaceId());
        values.put("menuId", place.getSession().getEmail());
        values.put("position", index);
        values.put("sectionId", section.getKey());
        values.put("name", section.getName());
        values.put("resourceBundle", section.getIconUrl());
        values.put("resourceId", section.getImageUrl());
        // With no source, topicId is NULL and topicVersion is 0. readMenuSection uses that NULL
        // topicId to decide not to build a SectionTarget.
        values.put("topicId", section.getSource() != null ? section.getSource().getTransactionId() : null);
        values.put("topicVersion", section.getSource() != null ? section.getSource().getSequence() : 0);
        // ContentValues stores a boolean as the integer 1 or 0, which setHiddenFromInt receives on
        // read.
        values.put("hiddenLabel", section.isHidden());
        values.put("featuredImages", section.formatOptions());
    }

    /**
     * Builds the places row. Branding colors are turned into strings with ArrayHelper.formatColor,
     * and readPlace turns them back with ArrayHelper.parseColor. getBranding() is dereferenced
     * unconditionally.
     */
    private void fillPlaceValues(ContentValues values, Restaurant place) {
        values.put("placeId", place.getPlaceId());
        values.put("name", place.getName());
        values.put("publishedVersion", place.getLastUpdated());
        values.put("openTableUrl", place.getOpenTableUrl());
        // A missing currency is stored as NULL. readPlace still wraps whatever it reads in a new
        // Currency, so a read-back place always has a Currency object.
        values.put("currency", place.getCurrency() != null ? place.getCurrency().getShortName() : null);
        values.put("color0", ArrayHelper.formatColor(place.getBranding().getFirstColor()));
        values.put("color1", ArrayHelper.formatColor(place.getBranding().getSecondColor()));
        values.put("placeBgPath", place.getBranding().getBgPath());
        values.put("placeLogoPath", place.getBranding().getLogoPath());
        values.put("squareLogo", place.getBranding().getLogoSquarePath() != null ? place.getBranding().getLogoSquarePath() : "");
        values.put("lc0", ArrayHelper.formatColor(place.getBranding().getBorderWidth()));
        values.put("lc1", ArrayHelper.formatColor(place.getBranding().getBorderHeight()));
        values.put("plate0Spec", PlateSpecUtils.encode(place.getBranding().getPlate0Spec()));
        values.put("plate1Spec", PlateSpecUtils.encode(place.getBranding().getPlate1Spec()));
        values.put("website", place.getWebsite() != null ? place.getWebsite() : "");
        // Stored as 1 or 0. readPlace restores it by comparing the integer with 1.
        values.put("hasLogin", place.isOpen());
        values.put("pointsForUnit", place.getCapacity());
        values.put("pointsFromUnit", place.getCount());
        values.put("pickupLeadTime", place.getSelectedIndex());
        // The time zone is kept as its ID string, or an empty string when absent. readPlace skips
        // empty IDs, so the round trip leaves no zone set.
        values.put("timezone", place.getTimeZone() != null ? place.getTimeZone().getID() : "");
        values.put("gaTracker", place.getNote());
        values.put("twitterTags", place.getMessage());
        values.put("flags", place.getFlags());
        values.put("flags1", place.getFlags1());
        values.put("discounts", place.getDishesJson());
        values.put("featuredImages", place.getExtrasJson());
        values.put("cuisines", place.getOptionIdsText());
        values.put("mapPin", place.getLabel());
        values.put("menuLanguage", place.getTagline());
        values.put("paymentServiceType", place.getSequence());
    }

    /**
     * Copies the stored session for a code onto place. It returns true only when a codeInfo row
     * exists and place is non-null; otherwise place is left untouched and the result is false.
     */
    public boolean attachCodeInfo(String code, Restaurant place) {
        boolean hasInfo = false;
        ContactInfo info = findCodeInfo(code);
        if (info != null && place != null) {
            place.setSession(info);
            hasInfo = true;
        }
        return hasInfo;
    }

    /**
     * Looks up the codeInfo row for a claimed code. It returns null for a null code without
     * querying, and null when no row matches. If several rows share the code, only the first is
     * read.
     */
    public ContactInfo findCodeInfo(String code) {
        Cursor cursor = null;
        ContactInfo info = null;
        try {
            if(code != null) {
                cursor = query("codeInfo", Tables.PlaceTables.MenuOption.columns, "code = ?", new String[]{code}, null, null);
                // moveToFirst on an empty cursor leaves it past the end, so the isAfterLast check
                // is what separates "no row" from "found".
                cursor.moveToFirst();
                if (cursor.isAfterLast() == false) {
                    info = new ContactInfo();
                    readCodeInfo(info, cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Returns null when no places row matches placeId. Otherwise it returns a Restaurant whose
     * location list comes from findLocations; products stay unset when the place has no locations.
     */
    public Restaurant findPlace(String placeId) {
        Cursor cursor = null;
        Restaurant place = null;
        try {
            cursor = query("places", Tables.PlaceTables.Place.columns, "placeId = ?", new String[]{placeId}, null, null);
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                place = new Restaurant();
                // readPlace overwrites the id with the row's placeId column, which equals placeId
                // because the query filtered on it.
                place.setId(placeId);
                readPlace(place, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Locations are loaded after the place cursor is closed, so only one cursor from this
        // method is open at a time.
        if (place != null) {
            List<Product> venues = findLocations(place);
            if (venues != null) {
                place.setProducts(venues);
            }
        }

        return place;
    }
    
    /**
     * Reverses the codeInfo write in replacePlaceData: code becomes name, locationId becomes
     * phone, menuId becomes email, and the stored name becomes website.
     */
    private void readCodeInfo(ContactInfo info, Cursor cursor) {
        info.setName(cursor.getString(cursor.getColumnIndex("code")));
        info.setPhone(cursor.getString(cursor.getColumnIndex("locationId")));
        info.setEmail(cursor.getString(cursor.getColumnIndex("menuId")));
        info.setWebsite(cursor.getString(cursor.getColumnIndex("name")));
        info.setAddress(cursor.getString(cursor.getColumnIndex("optionTopicId")));
    }

    /**
     * Fills a Restaurant from one places row. It also gives the place a new empty Menu linked back
     * to it and a new Branding. Every column named here must be in the projection passed to query
     * in findPlace, or getColumnIndex returns -1 and the getter fails.
     */
    private void readPlace(Restaurant place, Cursor cursor) {
        place.setId(cursor.getString(cursor.getColumnIndex("placeId")));
        place.setName(cursor.getString(cursor.getColumnIndex("name")));
        place.setLastUpdated(cursor.getLong(cursor.getColumnIndex("publishedVersion")));
        place.setOpenTableUrl(cursor.getString(cursor.getColumnIndex("openTableUrl")));
        place.setCurrency(new Currency(cursor.getString(cursor.getColumnIndex("currency"))));
        place.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
        place.setOpen(cursor.getInt(cursor.getColumnIndex("hasLogin")) == 1);
        place.setCapacity(cursor.getInt(cursor.getColumnIndex("pointsForUnit")));
        place.setCount(cursor.getInt(cursor.getColumnIndex("pointsFromUnit")));
        place.setSelectedIndex(cursor.getInt(cursor.getColumnIndex("pickupLeadTime")));

        // An empty or NULL timezone column leaves the place's time zone unset; only a non-empty ID
        // is passed to CoreUtils.resolveTimeZone.
        String zoneId = cursor.getString(cursor.getColumnIndex("timezone"));
        if (zoneId != null && zoneId.length() > 0) {
            place.setTimeZone(CoreUtils.resolveTimeZone(zoneId));
        }
        place.setNote(cursor.getString(cursor.getColumnIndex("gaTracker")));
        place.setMessage(cursor.getString(cursor.getColumnIndex("twitterTags")));
        Menu menu = new Menu();
        menu.setData(new MenuData());
        menu.setRestaurant(place);
        place.setCurrentMenu(menu);
        place.setBranding(new Branding());
        place.getBranding().setFirstColor(ArrayHelper.parseColor(cursor.getString(cursor.getColumnIndex("color0"))));
        place.getBranding().setSecondColor(ArrayHelper.parseColor(cursor.getString(cursor.getColumnIndex("color1"))));
        place.getBranding().setBgPath(cursor.getString(cursor.getColumnIndex("placeBgPath")));
        place.getBranding().setLogoPath(cursor.getString(cursor.getColumnIndex("placeLogoPath")));
        place.getBranding().setLogoSquarePath(cursor.getString(cursor.getColumnIndex("squareLogo")));
        place.getBranding().setBorderWidth(ArrayHelper.parseColor(cursor.getString(cursor.getColumnIndex("lc0"))));
        place.getBranding().setBorderHeight(ArrayHelper.parseColor(cursor.getString(cursor.getColumnIndex("lc1"))));
        place.getBranding().setPlate0Spec(cursor.getString(cursor.getColumnIndex("plate0Spec")));
        place.getBranding().setPlate1Spec(cursor.getString(cursor.getColumnIndex("plate1Spec")));

        // Both parsed colors go into one array so they can be tested together and then copied into
        // the background and foreground colors.
        int[] colors = new int[] { 
            place.getBranding().getFirstColor(), 
            place.getBranding().getSecondColor()
        };

        // Only a true result changes the flag; a false result leaves firstColorIsLight at whatever
        // new Branding() set.
        if (ArrayHelper.hasColorPair(colors)) {
            place.getBranding().setFirstColorIsLight(true);
        }
            
        place.getBranding().setBgColor(colors[0]);
        place.getBranding().setFgColor(colors[1]);

        place.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        place.setFlags1(cursor.getInt(cursor.getColumnIndex("flags1")));
        // Each JSON column is parsed only when non-empty, so NULL or "" leaves the matching field
        // at its default, not an empty parsed value.
        String json = cursor.getString(cursor.getColumnIndex("discounts"));
        if (!TextUtils.isEmpty(json)) {
            place.setDishes(new CartItemParser().parseMap(json));
        }

        json = cursor.getString(cursor.getColumnIndex("featuredImages"));
        if (!TextUtils.isEmpty(json)) {
            place.setExtras(new BannerListAdapter().getBanners(json));
        }

        json = cursor.getString(cursor.getColumnIndex("cuisines"));
        if (!TextUtils.isEmpty(json)) {
            place.parseOptionIds(json);
        }

        json = cursor.getString(cursor.getColumnIndex("mapPin"));
        if (!TextUtils.isEmpty(json)) {
            place.parseLabel(json);
        }

        json = cursor.getString(cursor.getColumnIndex("menuLanguage"));
        if (!TextUtils.isEmpty(json)) {
            place.setTagline(json);
        }

        place.setSequence(cursor.getInt(cursor.getColumnIndex("paymentServiceType")));
    }

    /**
     * Returns the sections for the place's current menu, sorted by the position written in
     * replacePlaceData. The list is empty, never null, when none match. place.getSession() must be
     * non-null, since its email selects the menuId.
     */
    public List<MenuSection> findMenuSections(Restaurant place) {
        Cursor cursor = null;
        List<MenuSection> sections = new ArrayList<MenuSection>();
        try {
            cursor = query("menuSections", Tables.PlaceTables.MenuSection.columns, "placeId = ? and menuId = ?", new String[]{place.getPlaceId(), place.getSession().getEmail()}, null, "position");
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                sections.add(readMenuSection(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return sections;
    }

    /**
     * Builds one Product per locations row of the place and attaches its phone numbers and
     * delivery areas through two more queries per row. It returns null, not an empty list, when
     * the place has no location rows; findPlace relies on that to leave products unset.
     */
    public List<Product> findLocations(Restaurant place) {
        Cursor cursor = null;
        List<Product> products = null;
        try {
            cursor = query("locations", Tables.PlaceTables.Venue.columns, "placeId = ?", new String[]{place.getPlaceId()}, null, null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Product product = new Product();
                // Reading columns into the product goes through DinerTables.readLocation. The
                // phone and area queries that follow filter on the locationId it fills in.
                DinerTables.readLocation(product, cursor);

                if (products == null) {
                    products = new ArrayList<Product>();
                }

                List<KeyValue> contacts = findPhoneNumbers(place, product);
                if (contacts != null) {
                    product.setGroups(contacts);
                }

                List<DeliveryZone> areas = findDeliveryAreas(place, product);
                if (areas != null) {
                    product.setPortions(areas);
                }

                products.add(product);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return products;
    }

    /**
     * Finds the stored areaId for an address at one location of a place. The address's latitude
     * bits, as a decimal string, are matched against the _id column. It returns null when no row
     * matches.
     */
    public String findLocationAreaId(Address3 address, Product product, final String placeId) {
        // The cursor is opened before the try block, so close in the finally runs only once query
        // has returned a cursor.
        Cursor cursor = query("locations_addresses", Tables.PlaceTables.AreaIndex.columns, "locationId = ? and _id = ? and placeId = ?", new String[]{product.getLocationId(), String.valueOf(address.getLatitudeBits()), placeId}, null, null);
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                return cursor.getString(cursor.getColumnIndex("areaId"));
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Removes the locations_addresses row with the same three-column key that findLocationAreaId
     * reads, so a later lookup for that address returns null.
     */
    public void deleteLocationAddressFor(final long addressId, final String locationId, final String placeId) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                db.delete("locations_addresses", "locationId = ? and _id = ? and placeId = ?", new String[]{locationId, String.valueOf(addressId), placeId});
                return null;
            }
        });
    }

    /**
     * Deletes by _id alone, so a matching row is removed whatever its locationId or placeId.
     */
    public void deleteLocationAddressById(long addressId) {
        final long recordId = addressId;
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                db.delete("locations_addresses", "_id = ?", new String[]{String.valueOf(recordId)});
                return null;
            }
        });
    }

    /**
     * Cuisine data is cached in the misc table under an id made from a prefix and the language. A
     * lang of "en" reads the row "cuisineTypes-en". The method returns null when no row exists.
     */
    public CuisineCatalog findCuisineTypes(String lang) {
        CuisineCatalog catalog = null;
        Cursor cursor = null;
        try {
            cursor = query("misc", Tables.PlaceTables.RawData.columns, "id = ?", new String[]{ TextUtils.concat("cuisineTypes-", lang).toString()}, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.isAfterLast() == false) {
                    CuisineMenuAdapter parser = new CuisineMenuAdapter();
                    catalog = parser.loadCuisines(cursor.getString(cursor.getColumnIndex("data")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return catalog;
    }

    /**
     * Replaces the cached cuisine row for catalog.getLang(). The delete and the insert run as two
     * separate execute calls, and the second call's insertOrThrow throws if the row cannot be
     * written.
     */
    public void saveCuisineTypes(final CuisineCatalog catalog) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                db.delete("misc", "id = ?", new String[]{ TextUtils.concat("cuisineTypes-", catalog.getLang()).toString()});
                return null;
            }
        });
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("id", TextUtils.concat("cuisineTypes-", catalog.getLang()).toString());
                values.put("data", catalog.toJson());
                db.insertOrThrow("misc", null, values);
                return null;
            }
        });
    }

    /**
     * Same caching scheme as findCuisineTypes, using the "reviewTags-" prefix and TagConfigAdapter
     * to parse the stored data.
     */
    public com.evleto.android.core.data.MenuSection findReviewTags(String lang) {
        com.evleto.android.core.data.MenuSection section = null;
        Cursor cursor = null;
        try {
            cursor = query("misc", Tables.PlaceTables.RawData.columns, "id = ?", new String[]{ TextUtils.concat("reviewTags-", lang).toString()}, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.isAfterLast() == false) {
                    TagConfigAdapter parser = new TagConfigAdapter();
                    section = parser.parseTagConfig(cursor.getString(cursor.getColumnIndex("data")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return section;
    }

    public void saveReviewTags(final com.evleto.android.core.data.MenuSection section) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                // The key comes from section.getName(). findReviewTags looks up by lang, so the
                // name of a section saved here must equal the language it will be read back under.
                db.delete("misc", "id = ?", new String[]{ TextUtils.concat("reviewTags-", section.getName()).toString()});
                return null;
            }
        });
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("id", TextUtils.concat("reviewTags-", section.getName()).toString());
                values.put("data", TagConfigAdapter.toJson(section));
                db.insertOrThrow("misc", null, values);
                return null;
            }
        });
    }

    /**
     * Lists the phone numbers stored for one location of a place, in the order the query returns
     * them. It returns null when there are none, so findLocations leaves the product's groups
     * unset.
     */
    private List<KeyValue> findPhoneNumbers(Restaurant place, Product product) {
        Cursor cursor = null;
        List<KeyValue> contacts = null;
        try {
            cursor = query("phoneNumbers", Tables.PlaceTables.Contact.columns, "placeId = ? and locationId = ?", new String[]{place.getPlaceId(), product.getLocationId()}, null, null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                KeyValue kv = new KeyValue();
                DinerTables.readContact(kv, cursor);
                if (contacts == null) {
                    contacts = new ArrayList<KeyValue>();
                }
                contacts.add(kv);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contacts;
    }

    private List<DeliveryZone> findDeliveryAreas(Restaurant place, Product product) {
        Cursor cursor = null;
        List<DeliveryZone> areas = null;
        try {
            // The ORDER BY clause is appended to the selection string, so rows come back in
            // insertion order, matching the list order written by the place writers.
            cursor = query("deliveryAreas", Tables.PlaceTables.DeliveryArea.columns, "placeId = ? and locationId = ? ORDER BY ROWID ASC", new String[]{place.getPlaceId(), product.getLocationId()}, null, null);
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                DeliveryZone area = new DeliveryZone();
                DinerTables.readArea(area, cursor);
                if (areas == null) {
                    areas = new ArrayList<DeliveryZone>();
                }
                areas.add(area);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return areas;
    }

    /**
     * Rebuilds one MenuSection from a menuSections row, the reverse of fillMenuSectionValues. The
     * stored name becomes the section's title.
     */
    private MenuSection readMenuSection(Cursor cursor) {
        MenuSection section = new MenuSection();
        section.setKey(cursor.getString(cursor.getColumnIndex("sectionId")));
        section.setTitle(cursor.getString(cursor.getColumnIndex("name")));
        section.setIconUrl(cursor.getString(cursor.getColumnIndex("resourceBundle")));
        section.setImageUrl(cursor.getString(cursor.getColumnIndex("resourceId")));
        section.setHiddenFromInt(cursor.getInt(cursor.getColumnIndex("hiddenLabel")));
        
        // A NULL topicId means the section had no source when written. Only when topicId is
        // non-NULL is a target created, given topicVersion, and linked to the section in both
        // directions.
        if (!cursor.isNull(cursor.getColumnIndex("topicId"))) {
            SectionTarget target = new SectionTarget();
            target.setTransactionId(cursor.getString(cursor.getColumnIndex("topicId")));
            target.setSequence(cursor.getInt(cursor.getColumnIndex("topicVersion")));
            section.setTarget(target);
            target.setSection(section);
        }
        
        // Empty or NULL banner JSON leaves the option groups unset instead of setting an empty
        // list.
        String banners = cursor.getString(cursor.getColumnIndex("featuredImages"));
        if (!TextUtils.isEmpty(banners)) {
            section.setOptionGroups(new BannerListAdapter().getBanners(banners));
        }

        return section;
    }

}
