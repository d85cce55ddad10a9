/*
 * Copies the bundled CacheDb asset into the cache directory and opens it with SQLite. Its user
 * version is checked against application.db.version from the settings asset. Every table in the
 * reads array is then queried with the column array its ColumnSchemas entry declares, and the
 * seeded appGlobalState row is checked. A missing table or column makes query throw, which fails
 * the test without any assertion. It runs on the plain Robolectric runner, with no app session.
 */
package com.evleto.android.core.storage.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleto.android.core.storage.sqlite.ColumnSchemas.Tables.PlaceTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The CacheDb that ApplicationStorage copies from the assets on a fresh install: it must be at the
 * version the settings ask for (or the migrations would run on it) and hold every table and
 * column the DAOs read.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDbAssetTest {

    @Test
    public void assetDatabaseHoldsTheSchemaTheDaosRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        // The settings are loaded first, so the expected version is known before the database is
        // opened.
        InputStream in = context.getAssets().open("settings.properties");
        settings.load(in);
        in.close();

        // SQLite cannot open an asset from inside the package, so the bytes are copied to a real
        // file whose path openDatabase can take.
        File file = new File(context.getCacheDir(), "CacheDb");
        in = context.getAssets().open("CacheDb");
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        // The copy goes in 8 KB chunks until read returns -1 at the end of the stream; with a
        // non-empty buffer read never returns 0, so the > 0 test ends only at the end of the
        // stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // getVersion reads SQLite's user_version. If the property is missing, parseInt gets
            // null and throws NumberFormatException, which also fails the test.
            assertEquals(Integer.parseInt(settings.getProperty("application.db.version")), db.getVersion());

            // Each pair links a table name to the column array read from it. Table and
            // schema-class names differ (virtualTables is paired with TableSession), so this list
            // is the mapping being checked.
            Object[][] reads = {
                    {"places", PlaceTables.Place.columns}, {"menuSections", PlaceTables.MenuSection.columns},
                    {"virtualTables", PlaceTables.TableSession.columns}, {"virtualTableTopics", PlaceTables.VirtualTable.columns},
                    {"diners", PlaceTables.GroupDiner.columns}, {"dinerSelections", PlaceTables.GroupOrderItem.columns},
                    {"addresses", PlaceTables.Address2.columns}, {"locations", PlaceTables.Venue.columns},
                    {"phoneNumbers", PlaceTables.Contact.columns}, {"deliveryAreas", PlaceTables.DeliveryArea.columns},
                    {"locations_addresses", PlaceTables.AreaIndex.columns}, {"codeInfo", PlaceTables.MenuOption.columns},
                    {"misc", PlaceTables.RawData.columns}, {"favourites", PlaceTables.PlaceLocation.columns},
                    {"translations", PlaceTables.TranslationSettings.columns}};
            for (Object[] read : reads) {
                // No selection is needed: SQLite compiles the statement before any row is read and
                // rejects an unknown table or column with an exception. The cursor is closed at
                // once because no data is read.
                db.query((String) read[0], (String[]) read[1], null, null, null, null, null).close();
            }

            // AppStateStorage reads and updates the one row with _id 1.
            Cursor state = db.query("appGlobalState", PlaceTables.SelectionState.columns, "_id = 1", null, null, null, null);
            assertTrue(state.moveToFirst());
            // getColumnIndex returns -1 for a missing column, and getInt(-1) throws, so the
            // column's presence is checked too; its value in the seeded row must be 0.
            assertEquals(0, state.getInt(state.getColumnIndex("flagsStates")));
            state.close();
        } finally {
            // The close sits in finally, so the file is released even when an assertion above
            // fails.
            db.close();
        }
    }
}
