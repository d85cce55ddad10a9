/*
 * Keeps favourite shortcuts in the favourites table. Each row holds a shortcut's label as placeId,
 * its code as locationId, and its rank as position. Writes run as database operations through
 * execute, and reads return all rows with the highest position first. None of the methods here use
 * their UserInfo parameter, so favourites are not kept apart per user.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleto.android.core.model.Shortcut;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.storage.StorageSource;

import java.util.ArrayList;
import java.util.List;

public class FavouriteStorage extends StorageAccessor {

    public FavouriteStorage(StorageSource storage) {
        super(storage);
    }

    public void saveFavourite(UserInfo userInfo, final Shortcut favourite) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase database) {
                // Logs the label and code of each stored favourite.
                CoreUtils.logDebug("Sk:StorageAccessor", "Favourite stored: " + favourite.getLabel() + " locationId: " + favourite.getCode());

                // replaces an existing entry for the same place and location
                database.delete("favourites",
                        "placeId = ? and locationId = ?",
                        new String[]{favourite.getLabel(), favourite.getCode()});

                ContentValues cv = new ContentValues();
                cv.put("placeId",
                        favourite.getLabel());
                cv.put("locationId",
                        favourite.getCode());
                cv.put("position", favourite.getRank());
                // insertOrThrow raises an exception on a constraint failure instead of returning
                // -1.
                database.insertOrThrow("favourites", null, cv);
                return null;
            }
        });
    }

    public void removeFavourite(UserInfo userInfo, final Shortcut favourite) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase database) {
                // Only a row matching both label and code is removed; no match deletes nothing.
                database.delete("favourites",
                        "placeId = ? and locationId = ?",
                        new String[]{favourite.getLabel(), favourite.getCode()});

                return null;
            }
        });
    }

    public void clearFavourites() {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase database) {
                // A null where clause deletes every row.
                database.delete("favourites", null, null);
                return null;
            }
        });
    }

    /**
     * Returns the same list whatever user is passed.
     */
    public List<Shortcut> getFavourites(UserInfo userInfo) {
        return loadFavourites();
    }

    public List<Shortcut> loadFavourites() {
        List<Shortcut> favourites = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = query("favourites",
                    ColumnSchemas.Tables.PlaceTables.PlaceLocation.columns, null, null, null,
                    "position desc");
            cursor.moveToFirst();
            // An empty table yields an empty list, never null.
            while (!cursor.isAfterLast()) {
                Shortcut favourite = readFavourite(cursor);
                favourites.add(favourite);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return favourites;
    }

    private Shortcut readFavourite(Cursor cursor) {
        String placeId = cursor.getString(cursor.getColumnIndex("placeId"));
        String locationId = cursor.getString(cursor.getColumnIndex("locationId"));

        int position = cursor.getInt(cursor.getColumnIndex("position"));

        Shortcut favourite = new Shortcut(placeId, locationId);
        // The rank is restored from the stored position, so sort order survives a reload.
        favourite.setRank(position);
        return favourite;
    }

}
