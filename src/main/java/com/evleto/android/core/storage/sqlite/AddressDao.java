/*
 * Stores Address3 objects as rows of the "addresses" SQLite table and reads them back. Each write
 * is wrapped in a DatabaseOperation passed to execute, whose run method receives the
 * SQLiteDatabase. Each read goes through query and a cursor that is closed in a finally block. The
 * value from getLatitudeBits is the row key. saveAddress writes the generated row id back into it,
 * and updateAddress and deleteAddress match "_id" against it, so an object must be saved, or
 * loaded by getAddresses, before those two can find its row.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleto.android.core.model.Address3;
import com.lormevo.android.widgets.storage.StorageSource;

import java.util.ArrayList;
import java.util.List;

public class AddressDao extends StorageAccessor {
    private static final String TAG = "l";

    public AddressDao(StorageSource readWriteStorage) {
        super(readWriteStorage);
    }

    /**
     * Passing null to saveAddress means no restaurantId value is put in the row, so the address is
     * stored without a restaurant link.
     */
    public void addAddress(final Address3 addressInfo) {
        saveAddress(addressInfo, null);
    }

    public void saveAddress(final Address3 addressInfo, final String restaurantId) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                ContentValues values = new ContentValues();

                // A getLatitudeBits of -1 or below marks an address that has no row yet, so "_id"
                // is left null and the database picks the key. A value of 0 or more targets that
                // existing row.
                String latitudeId = null;
                if (addressInfo.getLatitudeBits() > -1) {
                    latitudeId = String.valueOf(addressInfo.getLatitudeBits());
                }
                values.put("_id", latitudeId);
                // Each of the six text getters falls back to "" when it returns null, so these six
                // columns receive an empty string instead of null.
                values.put("state", addressInfo.getZip() != null ? addressInfo.getZip() : "");
                values.put("city", addressInfo.getState() != null ? addressInfo.getState() : "");
                values.put("address", addressInfo.getStreet() != null ? addressInfo.getStreet() : "");
                values.put("streetNumber", addressInfo.getCity() != null ? addressInfo.getCity() : "");
                values.put("zipCode", addressInfo.getCountry() != null ? addressInfo.getCountry() : "");
                values.put("country", addressInfo.getUnit() != null ? addressInfo.getUnit() : "");
                values.put("originalLatitude", addressInfo.getLatitude());
                values.put("originalLongitude", addressInfo.getLongitude());
                values.put("latitude", addressInfo.getAccuracy());
                values.put("longitude", addressInfo.getAltitude());
                if (restaurantId != null) {
                    values.put("restaurantId", restaurantId);
                }
                values.put("addressServerId", addressInfo.getFlags());
                values.put("businessAddress", addressInfo.getContactName());
                values.put("apartment", addressInfo.getLabel());
                values.put("floor", addressInfo.getInstructions());
                values.put("otherInfo", addressInfo.getPhoneNumber());
                // getType is stored as text under "flags", and readAddress reads it back with
                // getInt.
                values.put("flags", String.valueOf(addressInfo.getType()));
                // replaceOrThrow removes any row that conflicts on a unique key such as "_id"
                // before inserting, so saving a loaded address overwrites its row instead of
                // failing. It throws on other errors. The returned row id is stored back so later
                // updates and deletes find this row.
                long addressId = dbTransaction.replaceOrThrow("addresses", null, values);
                addressInfo.setLatitudeBits(addressId);
                return null;
            }
        });
    }

    public void updateAddress(final Address3 addressInfo) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                ContentValues values = new ContentValues();
                values.put("state", addressInfo.getZip() != null ? addressInfo.getZip() : "");
                values.put("city", addressInfo.getState() != null ? addressInfo.getState() : "");
                values.put("address", addressInfo.getStreet() != null ? addressInfo.getStreet() : "");
                values.put("streetNumber", addressInfo.getCity() != null ? addressInfo.getCity() : "");
                values.put("zipCode", addressInfo.getCountry() != null ? addressInfo.getCountry() : "");
                values.put("country", addressInfo.getUnit() != null ? addressInfo.getUnit() : "");
                values.put("originalLatitude", addressInfo.getLatitude());
                values.put("originalLongitude", addressInfo.getLongitude());
                values.put("latitude", addressInfo.getAccuracy());
                values.put("longitude", addressInfo.getAltitude());
                values.put("addressServerId", addressInfo.getFlags());
                values.put("businessAddress", addressInfo.getContactName());
                values.put("apartment", addressInfo.getLabel());
                values.put("floor", addressInfo.getInstructions());
                values.put("otherInfo", addressInfo.getPhoneNumber());
                values.put("flags", String.valueOf(addressInfo.getType()));
                // Only the row whose "_id" equals getLatitudeBits changes, and the affected-row
                // count is ignored. An address that was never saved therefore updates nothing, and
                // no row is inserted. restaurantId is not among the values, so the stored
                // restaurant link is left as it is.
                dbTransaction.update("addresses", values, "_id=?",
                        new String[]{String.valueOf(addressInfo.getLatitudeBits())});
                return null;
            }
        });
    }

    public void deleteAddress(final Address3 addressInfo) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                // The same key rule as updateAddress applies, and a key with no matching row
                // deletes nothing.
                dbTransaction.delete("addresses", "_id = ?", new String[]{String.valueOf(addressInfo.getLatitudeBits())});
                return null;
            }
        });
    }

    public void clearAddresses() {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                // A null where clause deletes every row in "addresses", whatever restaurant it
                // belongs to.
                dbTransaction.delete("addresses", null, null);
                return null;
            }
        });
    }

    public List<Address3> getAddresses(String restaurantId) {
        List<Address3> addresses = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            List<String> selectionArgs = new ArrayList<>();
            // With a null restaurantId no condition and no argument are added, so the rows are not
            // limited to one restaurant. Otherwise the id is bound to the placeholder rather than
            // written into the SQL text.
            if (restaurantId != null) {
                selection.append("restaurantId = ?");
                selectionArgs.add(restaurantId);
            }
            cursor = query("addresses", ColumnSchemas.Tables.PlaceTables.Address2.columns,
                    selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null, null);
            if (cursor != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // never runs and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Address3 address = readAddress(cursor);
                    if (address != null) {
                        addresses.add(address);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return addresses;
    }

    private Address3 readAddress(Cursor cursor) {
        // Columns are found by name through getColumnIndex, so their order in Address2.columns
        // does not matter, but every name read here must be among the queried columns.
        long latId = cursor.getLong(cursor.getColumnIndex("_id"));
        String state = cursor.getString(cursor.getColumnIndex("state"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String streetNumber = cursor.getString(cursor.getColumnIndex("streetNumber"));
        String zipCode = cursor.getString(cursor.getColumnIndex("zipCode"));
        String country = cursor.getString(cursor.getColumnIndex("country"));
        double originalLatitude = cursor.getDouble(cursor.getColumnIndex("originalLatitude"));
        double originalLongitude = cursor.getDouble(cursor.getColumnIndex("originalLongitude"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        int flags = cursor.getInt(cursor.getColumnIndex("addressServerId"));
        String businessAddress = cursor.getString(cursor.getColumnIndex("businessAddress"));
        String apartment = cursor.getString(cursor.getColumnIndex("apartment"));
        String floor = cursor.getString(cursor.getColumnIndex("floor"));
        String otherInfo = cursor.getString(cursor.getColumnIndex("otherInfo"));
        int type = cursor.getInt(cursor.getColumnIndex("flags"));
        // Five strings go to the constructor and the rest are set one by one. "_id" goes into
        // setLatitudeBits so the returned object can later be updated or deleted.
        Address3 addressInfo = new Address3(address, streetNumber, city, state, zipCode);
        addressInfo.setLatitude(originalLatitude);
        addressInfo.setLongitude(originalLongitude);
        addressInfo.setAccuracy(latitude);
        addressInfo.setAltitude(longitude);
        addressInfo.setLatitudeBits(latId);
        addressInfo.setFlags(flags);
        addressInfo.setUnit(country);
        addressInfo.setContactName(businessAddress);
        addressInfo.setLabel(apartment);
        addressInfo.setInstructions(floor);
        addressInfo.setPhoneNumber(otherInfo);
        addressInfo.setType(type);
        return addressInfo;
    }
}
