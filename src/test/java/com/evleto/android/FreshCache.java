/*
 * Empties every table of the app's cache database except appGlobalState, keeping the table
 * definitions, so a test starts from the contents a new install has.
 */
package com.evleto.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleto.android.core.storage.ApplicationStorage;

/**
 * Test helper: the cache database outlives a test in this process (ApplicationStorage is one
 * instance per class loader), so the restaurants and tables earlier tests kept are dropped, as a
 * new install has it (the shipped database holds only appGlobalState).
 */
public final class FreshCache {

    private FreshCache() {
    }

    public static void drop() {
        SQLiteDatabase db = ApplicationStorage.getInstance().getCacheDb().getWritableDatabase();
        // The query lists tables from sqlite_master, leaving out appGlobalState, Android's locale
        // table and SQLite's own internal tables.
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name not in ('appGlobalState', 'android_metadata')"
                + " and name not like 'sqlite_%'", null);
        while (tables.moveToNext()) {
            db.execSQL("delete from " + tables.getString(0));
        }
        tables.close();
    }
}
