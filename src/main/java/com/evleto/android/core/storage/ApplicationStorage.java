/*
 * Opens the app's two SQLite stores on demand and keeps one instance of each for the life of the
 * process: a cache database with a long chain of schema migrations, and a database for queued
 * server requests with one table creator. Each getter looks for a file in the app's databases
 * directory. If the file is missing, or the reset setting is on for the cache, it copies a bundled
 * asset of the same name over it. It then asks StorageFactory for a ReadWriteStorage at a version
 * read from settings. The version 71 migration calls rebuildFavourites, which uses
 * findLocationIdByCode.
 */
package com.evleto.android.core.storage;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evleto.android.connectivity.utils.IOUtils;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.storage.sqlite.ColumnSchemas;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.android.widgets.storage.ReadWriteStorage;
import com.lormevo.android.widgets.storage.Migration;
import com.lormevo.android.widgets.storage.StorageFactory;
import com.lormevo.android.widgets.storage.TableCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationStorage {

    /**
     * Created eagerly when the class is initialised, so the constructor's calls to CoreManager run
     * on the first touch of ApplicationStorage. The application must be reachable through
     * CoreManager by then, since a null application would make the getApplicationInfo() call throw
     * during class initialisation.
     */
    private static final ApplicationStorage INSTANCE = new ApplicationStorage();

    private static String TAG = "ApplicationStorageRepository";

    /**
     * Stays null until the first getCacheDb call and is then handed out unchanged, because nothing
     * in this class assigns it again or clears it.
     */
    private ReadWriteStorage cacheDb;
    /**
     * Built lazily by getServerDb on the same terms as cacheDb: assigned once, then returned on
     * every later call.
     */
    private ReadWriteStorage serverDb;
    /**
     * Passed to createStorage in place of a settings value when the version key is absent. It is
     * lower than every migration version registered in getCacheDb, the lowest of which is 2.
     */
    private final int version = 1;
    /**
     * Creates both storages by name and version. The names passed to it must match the asset file
     * names that copyAssetDatabase copies and hasDatabaseFile checks.
     */
    private StorageFactory dbFactory;

    /**
     * Supplies dataDir, the root under which getDatabaseDirectory resolves every database file
     * this class checks or writes.
     */
    private ApplicationInfo appInfo;

    /**
     * Source of the bundled database files that copyAssetDatabase writes into the databases
     * directory.
     */
    private AssetManager assets;

    /**
     * Private so that INSTANCE is the only object. Application info and assets are captured once
     * here, so later directory lookups and asset copies do not go back to CoreManager.
     */
    private ApplicationStorage() {
        super();

        this.dbFactory = new StorageFactory();
        this.appInfo = CoreManager.getInstance().getApplication().getApplicationInfo();
        this.assets = CoreManager.getInstance().getApplication().getAssets();
    }

    /**
     * Builds the cache storage on the first call and returns the same object afterwards. There are
     * two paths. If no file exists or the reset setting is on, the bundled asset is copied in and
     * opened with no schema changes attached. Otherwise the existing file is opened and one
     * Migration is attached for each version from 2 to 103, in ascending order. The synchronized
     * modifier keeps two threads from both seeing null and building two storages.
     */
    public synchronized ReadWriteStorage getCacheDb() {
        if (cacheDb == null) {
            // Checked before any copy, because the copy branch writes the file and would make this
            // check true afterwards.
            boolean exists = hasDatabaseFile("CacheDb");

            // Target schema version taken from settings. A value of 103 equals the highest
            // getVersion registered below; a missing key falls back to the field value 1.
            int tmpVersion = SettingsLoader.getSettings().getInt("application.db.version", version);
            // Read only while cacheDb is still null. Changing this setting after the first call
            // has no effect on the storage already held by the singleton.
            boolean resetDb = SettingsLoader.getSettings().getBoolean("app.reset.cache.db", false);
            // Fresh or reset file: the asset replaces whatever was on disk, including rows such as
            // addresses, and none of the migrations below are attached on this path. The asset's
            // schema therefore has to match tmpVersion as it is, since nothing here alters it.
            if (!exists || resetDb) {
                copyAssetDatabase("CacheDb");
                cacheDb = dbFactory.createStorage("CacheDb", tmpVersion);
                // Called straight after creation on this path only; the migration path returns the
                // storage without this call.
                cacheDb.getWritableDatabase();
            }
            else {
                // Existing file: the storage is created first so that every schema change below
                // can be attached to it before the caller receives it.
                cacheDb = dbFactory.createStorage("CacheDb", tmpVersion);

                // Version 2 rebuilds places through a temporary table. The copy, drop and rename
                // sequence keeps the name places while leaving behind any old column that is not
                // in the list.
                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 2;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Unguarded: if optionSets is absent, the SQLiteException leaves this
                        // migrate call before places is touched.
                        database.execSQL("DROP TABLE optionSets");
                        database.execSQL("CREATE TABLE places_temp(placeId nvarchar(255) primary key, name nvarchar(255), phone nvarchar(20), address nvarchar(255), latitude real, longitude real, " +
                                "openTableUrl nvarchar(255), currency nvarchar(10), optionsTopicId nvarchar(255), color0 nvarchar(20), color1 nvarchar(20), " +
                                "placeBgPath nvarchar(255), placeLogoPath nvarchar(255), fontId integer, fontColor nvarchar(255), placeMenuPaperColor nvarchar(255), " +
                                "placeMenuPaperPath nvarchar(255), placeMenuPaperIsRetinaReady integer, plate0Spec nvarchar(50), plate1Spec nvarchar(50))");
                        // INSERT ... SELECT pairs columns by position, so the select list must
                        // keep the same order as the places_temp definition above. Each of the
                        // twenty names must also exist in the old places table, or the statement
                        // fails and places is left unchanged.
                        database.execSQL("INSERT INTO places_temp SELECT placeId, name, phone, address, latitude, longitude, openTableUrl, currency, optionsTopicId, color0, color1," +
                                " placeBgPath, placeLogoPath, fontId, fontColor, placeMenuPaperColor, placeMenuPaperPath, placeMenuPaperIsRetinaReady, plate0Spec, plate1Spec" +
                                " FROM places");
                        database.execSQL("DROP TABLE places");
                        // After the rename, places holds the same rows as before, minus any
                        // columns missing from the list.
                        database.execSQL("ALTER TABLE places_temp RENAME TO places");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 3;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // recentPlaces starts with placeId as its only key, so there is one row
                        // per place. Version 32 later replaces the table with a (placeId,
                        // locationId) key.
                        database.execSQL("create table recentPlaces(placeId nvarchar(255) primary Key, visitedAt real, name nvarchar(255), code nvarchar(255))");
                        //add indexes
                        database.execSQL("create index if not exists IX_RECENT_PLACES_TIME on recentPlaces(visitedAt desc)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 4;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // virtualTables gets an autoincrement _id. The three tables created below
                        // hold that value in their virtualTableId column; no foreign key is
                        // declared, so SQLite does not enforce the link.
                        String query = "create table virtualTables(_id integer primary key autoincrement, placeId nvarchar(255), " +
                                "lastUsedAt integer, tableId nvarchar(255), tableTimestamp nvarchar(20), dismissed integer)";
                        database.execSQL(query);
                        //add indexes
                        database.execSQL("create index if not exists IX_TABLES_PLACES on virtualTables(placeId, lastUsedAt desc)");

                        //add virtual topics
                        query = "create table virtualTableTopics(virtualTableId integer, tableTopic nvarchar(255), " +
                                "tableTopicVersion integer, constraint PK_VirtualTableTopics primary key (virtualTableId, tableTopic))";
                        database.execSQL(query);

                        //add virtual diners
                        query = "create table virtualTableDiners(virtualTableId integer, dinerId nvarchar(255), " +
                                "firstName nvarchar(255), lastName nvarchar(255), " +
                                "avatarId nvarchar(255), isCurrentUser integer, constraint PK_VirtualTableDiners primary key (virtualTableId, dinerId))";
                        database.execSQL(query);

                        //add virtual selections
                        query = "create table virtualTableSelections(virtualTableId integer, dinerId nvarchar(255), selectionId integer, " +
                                "menuEntryId nvarchar(255), options nvarchar(255), constraint PK_VirtualTableDiners primary key (virtualTableId, dinerId, selectionId))";
                        // The three-part key lets one diner hold several selections in the same
                        // virtual table, told apart by selectionId.
                        database.execSQL(query);

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 5;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        database.execSQL("create table appGlobalState(_id integer primary key, lastSelectionId integer)");
                        // Seeds the single row with _id 1 that later steps address directly. For
                        // example, version 90 reads and updates flagsStates with the filter _id =
                        // 1.
                        database.execSQL("insert into appGlobalState(_id, lastSelectionId) values(1, 0)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 6;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Both new columns take default 0, so existing diners read as unconfirmed
                        // and existing selections as not checked out until rewritten.
                        database.execSQL("alter table virtualTableDiners add column confirm integer default 0");
                        database.execSQL("alter table virtualTableSelections add column checkedOut integer default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 7;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Renames come first so that the copy steps below read from diners and
                        // dinerSelections. The names virtualTableDiners and virtualTableSelections
                        // no longer exist after this point.
                        database.execSQL("alter table virtualTableDiners rename to diners");
                        database.execSQL("alter table virtualTableSelections rename to dinerSelections");

                        database.execSQL("CREATE TABLE diners_temp (groupId nvarchar(255), dinerId nvarchar(255), firstName nvarchar(255), lastName nvarchar(255), " +
                                "avatarId nvarchar(255), isCurrentUser integer, confirmed integer, constraint PK_Diners primary key (groupId, dinerId))");
                        String filter = "groupId, dinerId, firstName, lastName, avatarId, isCurrentUser, confirmed";
                        // virtualTableId lands in groupId and confirm lands in confirmed. For
                        // example, a diner row (7, 'd1', ..., confirm 1) becomes groupId 7 with
                        // confirmed 1. The integer 7 is stored under the nvarchar column's text
                        // affinity.
                        database.execSQL("insert into diners_temp ("+filter+") select virtualTableId, dinerId, firstName, lastName, avatarId, isCurrentUser, confirm from diners");
                        database.execSQL("drop table diners");
                        database.execSQL("alter table diners_temp rename to diners");


                        database.execSQL("CREATE TABLE dinerSelections_temp(groupId nvarchar(255), dinerId nvarchar(255), selectionId integer, menuEntryId nvarchar(255), " +
                                        "options nvarchar(255), checkedOut integer default 0, " +
                                        "constraint PK_DinerSelections primary key (groupId, dinerId, selectionId))");

                        filter = "groupId, dinerId, selectionId, menuEntryId, options, checkedOut";
                        // Same mapping for selections: checkedOut, added at version 6, is carried
                        // across. The instructions column does not exist yet; it arrives at
                        // version 17.
                        database.execSQL("insert into dinerSelections_temp ("+filter+") select virtualTableId, dinerId, selectionId, menuEntryId, options, checkedOut from dinerSelections");
                        database.execSQL("drop table dinerSelections");
                        database.execSQL("alter table dinerSelections_temp rename to dinerSelections");

                        //app global column flags states
                        database.execSQL("alter table appGlobalState add column flagsStates integer default 0");
                        // Existing appGlobalState rows get 0 for both new columns through the
                        // defaults, so the single row seeded at version 5 stays readable.
                        database.execSQL("alter table appGlobalState add column userTopicVersion integer default 0");

                        //create orders table
                        database.execSQL("create table orders(orderId nvarchar(255), placeId nvarchar(255), placeName nvarchar(255), orderDate integer, price real, " +
                                "constraint PK_Orders primary key (orderId))");
                        // The orderDate descending index matches the "orderDate desc" order that
                        // rebuildFavourites later reads orders in.
                        database.execSQL("create index IX_Orders_Date on orders(orderDate desc)");

                        //add currency column
                        database.execSQL("alter table orders add column placeCurrency nvarchar(10) default 'USD' ");
                        // No migration in this file creates placeSections, so it must already
                        // exist in the cache file for this statement to succeed. Version 36 drops
                        // it.
                        database.execSQL("alter table placeSections add column topicVersion integer default 0");

                        //add locations to places
                        database.execSQL("alter table places add column city nvarchar(255) default ''");
                        database.execSQL("alter table places add column state nvarchar(255) default ''");
                        database.execSQL("alter table places add column zip nvarchar(20) default ''");
                        database.execSQL("alter table places add column country nvarchar(20) default ''");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 8;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        //create addresses
                        database.execSQL("create table addresses(_id integer primary key autoincrement, country nvarchar(20) default '', " +
                                "state nvarchar(255), city nvarchar(255), address nvarchar(255), zipCode nvarchar(20), userId nvarchar(50))");
                        // The userId index lasts until version 89, when addresses is rebuilt
                        // without userId and SQLite drops the index along with the old table.
                        database.execSQL("create index if not exists IX_USER on addresses (userId)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 9;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        //add publishedVersion in place table
                        database.execSQL("alter table places add column publishedVersion integer default -1");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 10;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // categories, like entries, menus and options, is never created in this
                        // file. These statements rely on those tables being present in the file.
                        database.execSQL("alter table categories add column type integer default 0");
                        database.execSQL("alter table placeSections add column type integer default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 11;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Both columns default to an empty string, so existing places read ''
                        // rather than null for the logo and website.
                        database.execSQL("alter table places add column squareLogo nvarchar(255) default ''");
                        database.execSQL("alter table places add column website nvarchar(255) default ''");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 12;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Existing virtual tables start at checkoutVersion 0.
                        database.execSQL("alter table virtualTables add column checkoutVersion integer default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 13;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Defaulted to 0, so places stored before this step read a zero minimum
                        // price and zero extra tax.
                        database.execSQL("alter table places add column minPrice real default 0");
                        database.execSQL("alter table places add column extraTax real default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 14;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // locations gets an autoincrement _id. phoneNumbers, deliveryAreas and
                        // locations_addresses then refer to locations by that integer until
                        // version 60 switches them to externKey. The -1 defaults on the four time
                        // columns mark unset times.
                        database.execSQL("create table locations(_id integer primary key autoincrement, placeId nvarchar(255), " +
                                "address nvarchar(255) default '', city nvarchar(255) default '', state nvarchar(255) default '', country nvarchar(20) default '', " +
                                "zip nvarchar(20) default '', name nvarchar(255) default '', " +
                                "delStartTime integer default -1, delEndTime integer default -1, pickStartTime integer default -1, pickEndTime integer default -1" +
                                ")");
                        //add indexes
                        database.execSQL("create index if not exists IX_TABLES_LOCATIONS on locations(placeId)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 15;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // A new diner column, two location coordinates and a phone-number table
                        // linked by placeId and the integer locationId.
                        database.execSQL("alter table diners add column instructions nvarchar(1024) default ''");
                        database.execSQL("alter table locations add column latitude real default 0");
                        database.execSQL("alter table locations add column longitude real default 0");

                        database.execSQL("create table phoneNumbers(_id integer primary key autoincrement, placeId nvarchar(255), " +
                                "locationId integer, name nvarchar(255), phoneNo nvarchar(20)" +
                                ")");
                        //add indexes
                        database.execSQL("create index IX_TABLES_PHONE_NUMBERS on phoneNumbers(placeId, locationId)");

                        // Dropping and recreating places leaves it empty. The new definition
                        // leaves out phone, address, latitude, longitude and the city, state, zip
                        // and country columns added at version 7, and adds averageDelay. No place
                        // row survives this step.
                        database.execSQL("drop table places");
                        database.execSQL("CREATE TABLE places(placeId nvarchar(255) primary key, name nvarchar(255), " +
                                "openTableUrl nvarchar(255), currency nvarchar(10), optionsTopicId nvarchar(255), color0 nvarchar(20), color1 nvarchar(20), " +
                                "placeBgPath nvarchar(255), placeLogoPath nvarchar(255), fontId integer, fontColor nvarchar(255), placeMenuPaperColor nvarchar(255), " +
                                "placeMenuPaperPath nvarchar(255), placeMenuPaperIsRetinaReady integer, plate0Spec nvarchar(50), plate1Spec nvarchar(50), " +
                                "publishedVersion integer default -1, squareLogo nvarchar(255) default '', website nvarchar(255) default '', minPrice real default 0, " +
                                "extraTax real default 0, " +
                                "averageDelay int default 0)");

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 16;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Two more place columns with '' defaults; version 30 carries both into
                        // its rebuilt places definition.
                        database.execSQL("alter table places add column lc0 nvarchar(20) default ''");
                        database.execSQL("alter table places add column lc1 nvarchar(20) default ''");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 17;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        database.execSQL("alter table dinerSelections add column instructions nvarchar(255) default ''");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 18;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The three new columns default to 0 for every existing place.
                        database.execSQL("alter table places add column hasLogin integer default(0)");
                        database.execSQL("alter table places add column pointsForUnit integer default(0)");
                        database.execSQL("alter table places add column pointsFromUnit integer default(0)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 19;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The catch takes any SQLiteException, not only a duplicate-column error.
                        // It logs it and lets migrate return normally, so entries may or may not
                        // have spInstr afterwards.
                        try {
                            //can produce an exception
                            database.execSQL("alter table entries add column spInstr integer default(0)");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column");
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 20;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Existing addresses get restaurantId '' through the default.
                        database.execSQL("alter table addresses add column restaurantId nvarchar(255) default ''");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 21;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Guarded like version 19: a failure is logged and migrate returns
                        // normally.
                        try {
                            //can produce an exception
                            database.execSQL("alter table entries add column sku nvarchar(100) default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 22;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The four statements share one catch. If the first fails, for example
                        // because openedTimes already exists, the three places columns are not
                        // attempted. gaTracker sits in its own block, so it is tried regardless.
                        try {
                            //can produce an exception
                            database.execSQL("alter table locations add column openedTimes nvarchar(255)");
                            database.execSQL("alter table places add column delTimes nvarchar(255)");
                            database.execSQL("alter table places add column pickupLeadTime integer default(0)");
                            database.execSQL("alter table places add column timezone nvarchar(100)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table places add column gaTracker nvarchar(100) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        // Runs outside both try blocks, so places is emptied whether or not the
                        // columns were added. A failure here propagates out of migrate.
                        database.delete("places", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 23;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Eight statements share one try, and the first failure skips the rest.
                        // That includes externKey on locations, which version 60 later copies when
                        // it joins on locations._id.
                        try {
                            database.execSQL("alter table orders add column type integer default(-1)");
                            database.execSQL("alter table orders add column status integer default(-1)");
                            database.execSQL("alter table orders add column earnedPoints integer default(0)");
                            database.execSQL("alter table orders add column restOrderId integer default(0)");
                            database.execSQL("alter table orders add column locationId nvarchar(10) default ''");
                            database.execSQL("alter table orders add column instructions nvarchar(1024) default ''");
                            database.execSQL("alter table locations add column externKey nvarchar(255) default ''");
                            database.execSQL("create index if not exists IX_TABLES_LOCATIONS_EXTKEY on locations(externKey)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        // As at version 22, places is cleared after the guarded changes regardless
                        // of their outcome.
                        database.delete("places", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 24;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // A single guarded column with '' default; existing orders read an
                            // empty senderId.
                            database.execSQL("alter table orders add column senderId nvarchar(255) default ''");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 25;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            database.execSQL("alter table entries add column baseId nvarchar(255) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        // Runs after the guarded alter whatever its outcome, emptying entries,
                        // categories, menus and options. An exception from any of these four
                        // deletes is not caught.
                        database.delete("entries", null, null);
                        database.delete("categories", null, null);
                        database.delete("menus", null, null);
                        database.delete("options", null, null);

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 26;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Same pattern as version 25: a guarded entries column followed by
                            // unguarded deletes of the four menu tables.
                            database.execSQL("alter table entries add column fbId nvarchar(255) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        database.delete("entries", null, null);
                        database.delete("categories", null, null);
                        database.delete("menus", null, null);
                        database.delete("options", null, null);
                    }
                });


                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 27;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // twitterTags is added guarded and places is emptied unconditionally
                            // afterwards.
                            database.execSQL("alter table places add column twitterTags nvarchar(255) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        database.delete("places", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 28;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // fees follows the same guarded-add-then-clear pattern as version 27.
                            database.execSQL("alter table places add column fees nvarchar(255) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        database.delete("places", null, null);


                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 29;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // One try covers three tables. A failure on the entries column skips the
                        // options and categories columns too, while the deletes below still run.
                        try {
                            //availability for an entry
                            database.execSQL("alter table entries add column availability nvarchar(1024)");
                            //an option set price depends on the size
                            database.execSQL("alter table options add column optionPrices nvarchar(1024)");
                            //selectable hours for a category
                            database.execSQL("alter table categories add column hours nvarchar(255)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        database.delete("entries", null, null);
                        database.delete("categories", null, null);
                        database.delete("menus", null, null);
                        database.delete("options", null, null);

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 30;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // places is recreated empty. The new definition keeps every places
                            // column added from version 16 to 28 and adds flags, but leaves out
                            // optionsTopicId, fontId, fontColor and the three placeMenuPaper
                            // columns. If the drop or the create fails, the recentPlaces change in
                            // the same block is skipped.
                            database.execSQL("drop table places");
                            database.execSQL("CREATE TABLE places(placeId nvarchar(255) primary key, name nvarchar(255), " +
                                    "openTableUrl nvarchar(255), currency nvarchar(10), color0 nvarchar(20), color1 nvarchar(20), " +
                                    "placeBgPath nvarchar(255), placeLogoPath nvarchar(255), plate0Spec nvarchar(50), plate1Spec nvarchar(50), " +
                                    "publishedVersion integer default -1, squareLogo nvarchar(255) default '', website nvarchar(255) default '', minPrice real default 0, " +
                                    "extraTax real default 0, " +
                                    "averageDelay int default 0, lc0 nvarchar(20) default '', lc1 nvarchar(20) default '', hasLogin integer default(0), " +
                                    "pointsForUnit integer default(0), pointsFromUnit integer default(0)," +
                                    " delTimes nvarchar(255), pickupLeadTime integer default(0), timezone nvarchar(100), gaTracker nvarchar(10)," +
                                    " twitterTags nvarchar(255) null, fees nvarchar(255),flags integer default(0));");

                            // recentPlaces gains locationId here; version 32 then makes it part of
                            // the key.
                            database.execSQL("alter table recentPlaces add column locationId nvarchar(1024)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 31;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            database.execSQL("create table deliveryAreas(placeId nvarchar(255), locationId integer, areaId nvarchar(255), " +
                                    "name nvarchar(255), description nvarchar(1024), fees nvarchar(1024), averageDelay integer, delTimes nvarchar(255))");

                            // The index leads with placeId, then locationId and areaId, so lookups
                            // by place alone or by place and location can use it.
                            database.execSQL("create index IX_TABLES_DELIVERY_AREAS on deliveryAreas(placeId, locationId, areaId)");


                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 32;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Drop-and-create discards all recent places rather than copying them.
                            // The new composite key (placeId, locationId) therefore never meets
                            // rows from the old placeId-only table.
                            database.execSQL("drop table recentPlaces");
                            database.execSQL("create table recentPlaces(placeId nvarchar(255), " +
                                    "visitedAt real, name nvarchar(255), code nvarchar(255), locationId nvarchar(1024), " +
                                    " CONSTRAINT [] PRIMARY KEY (placeId, locationId))");
                            //add indexes
                            database.execSQL("create index if not exists IX_RECENT_PLACES_TIME on recentPlaces(visitedAt desc)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 33;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // locations gains its own delTimes column, separate from the one on
                            // places.
                            database.execSQL("alter table locations add column delTimes nvarchar(255) default null");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 34;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Links a place, location and area to an _id; the three-part key
                            // allows one row per _id within each place and location.
                            database.execSQL("CREATE TABLE locations_addresses(placeId nvarchar(255), locationId integer, areaId nvarchar(255), " +
                                    "_id integer, constraint PK_LOCATIONS_ADDRESSES primary key (placeId, locationId, _id))");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Table exists already :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 35;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // The -1 defaults on addressId and placeLocationId mark orders stored
                            // before this step as having no address or location.
                            database.execSQL("alter table orders add column addressId integer default(-1)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table orders add column placeLocationId integer default(-1)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        //scan info
                        try {
                            // codeInfo maps a scanned code, its primary key, to a menu and a
                            // location; findLocationIdByCode reads it.
                            database.execSQL("create table codeInfo(code nvarchar(20) primary key, menuId nvarchar(255), locationId nvarchar(255))");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }

                        //packaging fee
                        try {
                            database.execSQL("alter table entries add column packagingFee real default(0)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table entries add column flags integer default(0)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        // Clears the catalog tables and recentPlaces whichever of the five guarded
                        // changes above succeeded. These deletes are not guarded.
                        database.delete("entries", null, null);
                        database.delete("categories", null, null);
                        database.delete("menus", null, null);
                        database.delete("options", null, null);
                        database.delete("places", null, null);
                        database.delete("recentPlaces", null, null);

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 36;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            database.execSQL("CREATE TABLE menuSections(placeId nvarchar(255), menuId nvarchar(255), position integer, " +
                                    "sectionId nvarchar(255), name nvarchar(255), resourceBundle nvarchar(255), resourceId nvarchar(255), " +
                                    "topicId nvarchar(255), topicVersion integer default 0, " +
                                    "constraint PK_MenuSections primary key (placeId, menuId, position))");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }

                        // This drop is outside any try. If placeSections is missing, the exception
                        // leaves migrate before the virtualTables column and the index drop below
                        // are attempted. By then menuSections has already been created, or its
                        // failure has been logged.
                        database.execSQL("drop table placeSections");
                        try {
                            database.execSQL("alter table virtualTables add column locationId nvarchar(255)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            // IX_TABLES_PLACES indexed virtualTables(placeId, lastUsedAt). It is
                            // dropped with no replacement, and an already missing index is only
                            // logged.
                            database.execSQL("drop index IX_TABLES_PLACES");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Index already dropped :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 37;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The old options table is discarded unguarded and recreated with a
                        // four-part key. Its rows are not copied, so options starts empty.
                        database.execSQL("drop table options");
                        try {
                            database.execSQL("CREATE TABLE options(optionSetId nvarchar(255), placeId nvarchar(255), menuId nvarchar(255), position integer, " +
                                    "optionSetName nvarchar(255), optionSetType integer, optionName nvarchar(255), optionType integer, " +
                                    "optionPrice real, optionPrices nvarchar(1024), " +
                                    "constraint PK_Options primary key (placeId, menuId, optionSetId, position))");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate table :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 38;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            database.execSQL("alter table orders add column code nvarchar(20)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        // With a restaurant selected, every existing order gets the configured
                        // code, bound as a parameter rather than spliced into the SQL. If getCode
                        // returns null, orders are left as they are with a null code. With no
                        // restaurant selected, all orders are deleted.
                        if (CoreManager.getInstance().hasRestaurantSelected()) {
                            String configCode = SettingsLoader.getAppConfig().getCode();
                            if (configCode != null) {
                                try {
                                    database.execSQL("update orders set code = ?", new Object[]{configCode});
                                } catch (SQLiteException ex) {
                                    CoreUtils.logDebug(TAG, "Update table error:" + ex.getMessage());
                                }
                            }
                        }
                        else {
                            //if no restaurant set drop all
                            database.delete("orders", null, null);
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 39;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Four independent try blocks, so each of the four order columns is
                            // attempted even if an earlier one already exists.
                            database.execSQL("alter table orders add column usedPoints integer default(0)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table orders add column packagingFee real default(0)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table orders add column deliveryFeeValue real default(0)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table orders add column deliveryFeeName nvarchar(255) default ''");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 40;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // deliveryAreaId is added without a default, so existing orders hold
                            // null until version 60 rebuilds orders with default ''.
                            database.execSQL("alter table orders add column deliveryAreaId nvarchar(20)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 41;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing virtual tables start with orderType 0.
                            database.execSQL("alter table virtualTables add column orderType integer default(0)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 42;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // shortName has no default, so existing entries hold null; version 84
                            // does not carry this column across.
                            database.execSQL("alter table entries add column shortName nvarchar(255)");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 43;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing codes get the name 'NA' through the default, and existing
                            // options get optionId -1. The two changes are guarded separately.
                            database.execSQL("alter table codeInfo add column name nvarchar(255) default 'NA'");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table options add column optionId int default -1");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });


                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 44;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Unguarded, so an existing IX_Orders_Code stops migrate with an
                        // exception. The index belongs to orders and goes whenever that table is
                        // dropped, as at versions 60 and 90; version 60 does not recreate it.
                        database.execSQL("CREATE INDEX IX_Orders_Code ON orders(code)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 45;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // options flags default to 0 for existing rows.
                            database.execSQL("alter table options add column flags int default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 46;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Data-only step with no schema change. It empties catalog tables and
                        // places, and an exception on any delete, such as a missing table, leaves
                        // the remaining deletes undone.
                        database.delete("categories", null, null);
                        database.delete("entries", null, null);
                        database.delete("menuSections", null, null);
                        database.delete("options", null, null);
                        database.delete("menus", null, null);
                        database.delete("places", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 47;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Empties recentPlaces only.
                        database.delete("recentPlaces", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 48;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Clears codeInfo and the menu tables but keeps places and menuSections.
                        database.delete("codeInfo", null, null);
                        database.delete("categories", null, null);
                        database.delete("entries", null, null);
                        database.delete("options", null, null);
                        database.delete("menus", null, null);
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 49;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Unguarded; existing selections get quantity 1 through the column
                        // default.
                        database.execSQL("alter table dinerSelections add column quantity integer default 1");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 50;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Two separate try blocks, so a failure on menuSections does not stop the
                        // categories column.
                        try {
                            //hide label
                            database.execSQL("alter table menuSections add column hiddenLabel integer default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }

                        try {
                            //hide label
                            database.execSQL("alter table categories add column hiddenLabel integer default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "Duplicate column :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 51;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The deletes and the optionExtras create share one try, so a failed
                        // delete means optionExtras is not created here. Version 64 then indexes
                        // optionExtras and only logs a failure.
                        try {
                            database.delete("entries", null, null);
                            database.delete("categories", null, null);
                            database.delete("menus", null, null);
                            database.delete("options", null, null);
                            //optionextras table
                            database.execSQL("CREATE TABLE optionExtras (optionSetId NVARCHAR(255), menuId NVARCHAR(255), placeId NVARCHAR(255), rules TEXT, upSaleMappings TEXT)");

                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });
                
                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 52;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Both coordinates share one try: if latitude fails, longitude is not
                            // attempted.
                            database.execSQL("alter table addresses add column latitude real default 0");
                            database.execSQL("alter table addresses add column longitude real default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 53;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing locations get flags 0.
                            database.execSQL("alter table locations add column flags integer default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 54;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // The four deletes are outside the try and can stop migrate; only the
                        // geoArea column is guarded.
                        database.delete("categories", null, null);
                        database.delete("entries", null, null);
                        database.delete("options", null, null);
                        database.delete("menus", null, null);

                        try {
                            database.execSQL("alter table deliveryAreas add column geoArea text default null");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 55;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing state rows get historyTopicVersion 0.
                            database.execSQL("alter table appGlobalState add column historyTopicVersion integer default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 56;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            database.delete("categories", null, null);
                            database.delete("entries", null, null);
                            database.delete("options", null, null);
                            database.delete("menus", null, null);

                            // Sets publishedVersion to 0 on every remaining place after the menu
                            // tables are emptied. The two column additions that follow share this
                            // try and are skipped if an earlier step fails.
                            database.execSQL("update places set publishedVersion = 0");

                            String sql = "alter table entries add column discountIds nvarchar(1024)" +
                                    " default null";
                            database.execSQL(sql);

                            sql = "alter table places add column discounts text default null";
                            database.execSQL(sql);
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }

                });
                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 57;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // orders.discounts defaults to null for existing rows.
                            database.execSQL("alter table orders add column discounts text default null");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 58;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing addresses get addressServerId -1.
                            database.execSQL("alter table addresses add column addressServerId integer default -1");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 59;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing options get optionFlags 0.
                            database.execSQL("alter table options add column optionFlags integer default 0");
                        } catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 60;
                    }


                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // A success flag chains the stages: each table is copied into a _temp
                        // table, then the original is dropped and the copy renamed, and a failed
                        // stage leaves every later stage unrun. locations is rebuilt last because
                        // the three earlier copies join on locations._id to read externKey. The
                        // rebuilt locations table has no _id and stores externKey as locationId.
                        // Stages that succeeded before a failure stay applied; nothing in this
                        // method undoes them.
                        boolean success = true;
                        try {
                            // orders is rebuilt so that locationId is nvarchar(255) and
                            // deliveryAreaId gets a default of ''. Twenty-one columns are copied
                            // by position. placeLocationId, added at version 35, is in neither
                            // list and is not carried over.
                            database.execSQL("CREATE TABLE orders_temp(orderId nvarchar(255), placeId nvarchar(255), placeName nvarchar(255), orderDate integer, price real, placeCurrency nvarchar(10) default 'USD', type integer default(-1), status integer default(-1), earnedPoints integer default(0), restOrderId integer default(0), locationId nvarchar(255) default '', instructions nvarchar(1024) default '', senderId nvarchar(255) default '', addressId integer default(-1), code nvarchar(20), usedPoints integer default(0), packagingFee real default(0), deliveryFeeValue real default(0), deliveryFeeName nvarchar(255) default '', deliveryAreaId nvarchar(255) default '', discounts text default null, constraint PK_ORDERS primary key (orderId))");
                            database.execSQL("INSERT INTO orders_temp SELECT orderId, placeId, placeName, orderDate, price, placeCurrency, type, status, earnedPoints, restOrderId, locationId, instructions, senderId, addressId, code, usedPoints, packagingFee, deliveryFeeValue, deliveryFeeName, deliveryAreaId, discounts FROM orders");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                            success = false;
                        }

                        if (success) {
                            try {
                                database.execSQL("DROP TABLE orders");
                                database.execSQL("ALTER TABLE orders_temp RENAME TO orders");
                                // The old orderDate index went with the old orders table, so it is
                                // created again on the new one.
                                database.execSQL("CREATE INDEX IX_ORDERS_DATE on orders(orderDate desc)");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("CREATE TABLE deliveryAreas_temp(placeId nvarchar(255), locationId nvarchar(255), areaId nvarchar(255), name nvarchar(255), description nvarchar(1024), fees nvarchar(1024), averageDelay integer, delTimes nvarchar(255), geoArea text default NULL, constraint PK_DELIVERY_AREAS primary key (placeId, locationId, areaId, name))");
                                // The inner JOIN copies only delivery areas whose integer
                                // locationId matches a locations._id, and replaces that integer
                                // with the location's externKey. For example, area (P1, 4, A1)
                                // with location _id 4 and externKey 'k9' becomes (P1, 'k9', A1).
                                // Areas with no matching location are not copied.
                                database.execSQL("INSERT INTO deliveryAreas_temp SELECT area.placeId, location.externKey, area.areaId, area.name, area.description, area.fees, area.averageDelay, area.delTimes, area.geoArea FROM deliveryAreas AS area JOIN locations AS location ON area.locationId = location._id");
                            }
                            catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("DROP TABLE deliveryAreas");
                                database.execSQL("ALTER TABLE deliveryAreas_temp RENAME TO deliveryAreas");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("CREATE TABLE locations_addresses_temp(placeId nvarchar(255), locationId nvarchar(255), areaId nvarchar(255), _id integer, constraint PK_LOCATIONS_ADDRESSES primary key (placeId, locationId, _id))");
                                // Same conversion for address links: the integer locationId
                                // becomes the location's externKey, and links without a matching
                                // location are left behind.
                                database.execSQL("INSERT INTO locations_addresses_temp SELECT link.placeId, location.externKey, link.areaId, link._id FROM locations_addresses AS link JOIN locations AS location ON link.locationId = location._id");
                            }
                            catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("DROP TABLE locations_addresses");
                                database.execSQL("ALTER TABLE locations_addresses_temp RENAME TO locations_addresses");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("CREATE TABLE phoneNumbers_temp(_id integer primary key autoincrement, placeId nvarchar(255), locationId nvarchar(255), name nvarchar(255), phoneNo nvarchar(20))");
                                // phoneNumbers keeps each row's _id, so existing phone ids stay
                                // the same; only locationId switches from the integer to
                                // externKey.
                                database.execSQL("INSERT INTO phoneNumbers_temp SELECT phone._id, phone.placeId, location.externKey, phone.name, phone.phoneNo FROM phoneNumbers AS phone JOIN locations AS location ON phone.locationId = location._id");
                            }
                            catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                database.execSQL("DROP TABLE phoneNumbers");
                                database.execSQL("ALTER TABLE phoneNumbers_temp RENAME TO phoneNumbers");
                                // The old index went with the dropped table, so it is recreated on
                                // the new phoneNumbers.
                                database.execSQL("CREATE INDEX IX_TABLES_PHONE_NUMBERS on phoneNumbers(placeId, locationId)");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                // locations is now keyed by (locationId, placeId), with externKey
                                // copied into locationId. The integer _id is gone, which is why
                                // every stage that joins on it has to run before this one.
                                database.execSQL("CREATE TABLE locations_temp(locationId nvarchar(255), placeId nvarchar(255), address nvarchar(255) default '', city nvarchar(255) default '', state nvarchar(255) default '', country nvarchar(20) default '', zip nvarchar(20) default '', name nvarchar(255) default '', latitude real default 0, longitude real default 0, openedTimes nvarchar(255), delTimes nvarchar(255), flags integer default 0, constraint PK_LOCATIONS primary key (locationId, placeId))");
                                database.execSQL("INSERT INTO locations_temp SELECT externKey, placeId, address, city, state, country, zip, name, latitude, longitude, openedTimes, delTimes, flags from locations");
                            }
                            catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }

                        if (success) {
                            try {
                                // Last stage; success is not read after this point, so a failure
                                // here is only logged.
                                database.execSQL("DROP TABLE locations");
                                database.execSQL("ALTER TABLE locations_temp RENAME TO locations");

                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                success = false;
                            }
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 61;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // The four address columns share one try, and the first failure skips the
                        // ones after it.
                        try {
                            String sql = "alter table addresses add column apartment nvarchar(255) default ''";
                            database.execSQL(sql);

                            sql = "alter table addresses add column floor nvarchar(255) default ''";
                            database.execSQL(sql);

                            sql = "alter table addresses add column businessAddress nvarchar(255) default ''";
                            database.execSQL(sql);

                            sql = "alter table addresses add column otherInfo nvarchar(255) default ''";
                            database.execSQL(sql);
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 62;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // splashVersion and splashImages share a try. Version 88 later removes
                            // both the column and the table.
                            database.execSQL("alter table appGlobalState add column splashVersion integer default 0");
                            database.execSQL("CREATE TABLE splashImages (_id integer PRIMARY KEY AUTOINCREMENT, imageName nvarchar(1024))");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 63;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Existing locations get minDelOrder 0.
                            database.execSQL("alter table locations add column minDelOrder float default 0");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 64;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Indexes optionExtras by place, menu and option set. A missing table
                            // or duplicate index is only logged.
                            database.execSQL("create index if not exists IX_OPTION_SET_EXTRA on optionExtras(placeId, menuId, optionSetId)");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 65;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Adds a nullable code to locations.
                            database.execSQL("alter table locations add column code nvarchar(20)");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 66;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Existing addresses get streetNumber ''.
                            database.execSQL("alter table addresses add column streetNumber nvarchar(255) default ''");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 67;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // ok gates the delete from places on the places column having been added.
                        // menusOk gates the menuSections column and the delete from menus on the
                        // categories column. A failure in one chain does not stop the other.
                        boolean ok = true;
                        boolean menusOk = true;

                        try {
                            database.execSQL("alter table places add column featuredImages text default null");
                        }
                        catch (SQLiteException ex) {
                            ok = false;
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                        if (ok) {
                            try {
                                //restaurant catalog will be repulled
                                database.execSQL("delete from places");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());

                            }
                        }

                        try {
                            database.execSQL("alter table categories add column featuredImages text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                            menusOk = false;
                        }

                        if (menusOk) {
                            try {
                                database.execSQL("alter table menuSections add column featuredImages text default null");
                            }
                            catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                                menusOk = false;
                            }
                        }

                        if (menusOk) {
                            try {
                                database.execSQL("delete from menus");
                            } catch (SQLiteException ex) {
                                CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                            }
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 68;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Nullable text column for per-location schedule exceptions.
                            database.execSQL("alter table locations add column scheduleExceptions text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 69;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // Three independent try blocks: two place columns and a misc table keyed
                        // by id.
                        try {
                            //cuisines for one place
                            database.execSQL("alter table places add column cuisines text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("alter table places add column mapPin text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }

                        try {
                            database.execSQL("create table misc(id nvarchar(255), data text, constraint PK_Misc primary key (id))");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 70;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Existing virtual tables get isGroupOrder 0.
                            database.execSQL("alter table virtualTables add column isGroupOrder integer default 0");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception :" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 71;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // favourites is filled only when this call created it. If the create
                        // fails, for example because the table exists, rebuildFavourites does not
                        // run and existing favourites are left as they are.
                        boolean ok = true;
                        try {
                            database.execSQL("create table favourites(placeId nvarchar(255), locationId nvarchar(255), position integer default(0), " +
                                    "constraint PK_Favourites primary key (placeId, locationId))");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                            ok = false;
                        }
                        if (ok) {
                            rebuildFavourites(database);
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 72;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Existing state rows get profileTopicVersion 0; version 88 changes
                            // the default to -1 and version 95 removes the column.
                            database.execSQL("alter table appGlobalState add column profileTopicVersion int default 0");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 73;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Nullable text on orders.
                            database.execSQL("alter table orders add column cancellationReason text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 74;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Existing virtual tables get checkoutTimestamp 0.
                            database.execSQL("alter table virtualTables add column checkoutTimestamp real default 0");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 75;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Nullable text on orders.
                            database.execSQL("alter table orders add column deliveryAddress text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 76;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Nullable text on locations.
                            database.execSQL("alter table locations add column resourceVersions text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 77;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The six deletes and the badgePath column share one try, so a failed
                        // delete means badgePath is not added here.
                        try {
                            database.delete("categories", null, null);
                            database.delete("entries", null, null);
                            database.delete("options", null, null);
                            database.delete("optionExtras", null, null);
                            database.delete("menus", null, null);
                            database.delete("codeInfo", null, null);


                            database.execSQL("alter table categories add column badgePath nvarchar(255) default ''");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 78;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // The table create and the places column share one try; if
                            // translations already exists, menuLanguage is not added.
                            database.execSQL("create table translations (userId nvarchar(255), translateFrom nvarchar(10), translateTo nvarchar(10), isOn integer)");
                            database.execSQL("alter table places add column menuLanguage nvarchar(10) default ''");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 79;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // Nullable text on orders.
                            database.execSQL("alter table orders add column languagePack text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 80;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Three order columns in one try; the first failure skips the rest.
                            database.execSQL("alter table orders add column surchargeValue real default 0");
                            database.execSQL("alter table orders add column hotelSurcharge integer default(0)");
                            database.execSQL("alter table orders add column hotelCode nvarchar(20) default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 81;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // The places column comes first. If it fails, the six deletes and the
                        // diners transactions column are all skipped.
                        try {
                            database.execSQL("alter table places add column paymentServiceType integer default(-1)");
                            database.execSQL("delete from deliveryAreas");
                            database.execSQL("delete from places");
                            database.execSQL("delete from locations");
                            database.execSQL("delete from phoneNumbers");
                            database.execSQL("delete from menuSections");
                            database.execSQL("delete from codeInfo");

                            database.execSQL("alter table diners add column transactions text default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 82;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Nullable orderedById on orders.
                            database.execSQL("alter table orders add column orderedById nvarchar(255) default null");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 83;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Nullable coupons on diners; version 92 copies it across.
                            database.execSQL("alter table diners add column coupons text default null");

                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 84;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        // entries is rebuilt with a composite key (placeId, menuId, entryId), and
                        // 25 columns are copied by position. shortName, added at version 42, is in
                        // neither list and does not survive. Unlike its neighbours this step has
                        // no try, so a missing source column stops migrate with an exception.
                        database.execSQL("CREATE TABLE entries_temp(entryId nvarchar(255), placeId nvarchar(255), menuId nvarchar(255), categoryId nvarchar(255), entryType integer, name nvarchar(255), details nvarchar(255), price nvarchar(20), imagePath nvarchar(255), imageSize nvarchar(20), optionSets nvarchar(255), producer nvarchar(255), region nvarchar(255), variety nvarchar(255), vintage nvarchar(255), format nvarchar(255), position integer, spInstr integer DEFAULT 0, sku nvarchar(100), baseId nvarchar(255), fbId nvarchar(255), availability nvarchar(1024), packagingFee real DEFAULT 0, flags integer DEFAULT 0, discountIds nvarchar(1024), CONSTRAINT [sqlite_autoindex_entries_1] PRIMARY KEY ([placeId], [menuId], [entryId]))");
                        database.execSQL("INSERT INTO entries_temp SELECT entryId, placeId, menuId, categoryId, entryType, name, details, price, imagePath, imageSize, optionSets, producer, region, variety, vintage, format, position, spInstr, sku, baseId, fbId, availability, packagingFee, flags, discountIds FROM entries");
                        database.execSQL("DROP TABLE entries");
                        database.execSQL("ALTER TABLE entries_temp RENAME TO entries");

                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 85;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Nullable coupons on orders.
                            database.execSQL("alter table orders add column coupons text default null");

                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 86;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Nullable integer on orders.
                            database.execSQL("alter table orders add column estimatedDeliveryDate integer default null");

                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 87;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {

                        try {
                            // Nullable transactions text on orders.
                            database.execSQL("alter table orders add column transactions text default null");

                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 88;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // The rebuild leaves out splashVersion and gives profileTopicVersion a
                            // default of -1 while copying existing values. flagsStates and
                            // userTopicVersion lose their defaults of 0.
                            database.execSQL("CREATE TABLE appGlobalState_temp(_id integer primary key, lastSelectionId integer, flagsStates integer, userTopicVersion integer, historyTopicVersion integer default 0, profileTopicVersion int default -1)");
                            database.execSQL("INSERT INTO appGlobalState_temp SELECT _id, lastSelectionId, flagsStates, userTopicVersion, historyTopicVersion, profileTopicVersion FROM appGlobalState");
                            database.execSQL("DROP TABLE appGlobalState");
                            database.execSQL("ALTER TABLE appGlobalState_temp RENAME TO appGlobalState");
                            // splashImages is dropped in the same try, so it survives if any
                            // appGlobalState step before it fails.
                            database.execSQL("DROP TABLE splashImages");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 89;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // addresses is rebuilt without userId and with otherInfo widened to
                            // 1024. Fifteen columns are copied by position, keeping each address's
                            // _id.
                            database.execSQL("CREATE TABLE addresses_temp(_id integer primary key autoincrement, country nvarchar(20) default '', state nvarchar(255), city nvarchar(255), address nvarchar(255), streetNumber nvarchar(255) default '', apartment nvarchar(255) default '', floor nvarchar(255) default '', businessAddress nvarchar(255) default '', otherInfo nvarchar(1024) default '', zipCode nvarchar(20), restaurantId nvarchar(255) default '', latitude real default 0, longitude real default 0, addressServerId integer default -1)");
                            database.execSQL("INSERT INTO addresses_temp SELECT _id, country, state, city, address, streetNumber, apartment, floor, businessAddress, otherInfo, zipCode, restaurantId, latitude, longitude, addressServerId FROM addresses");
                            database.execSQL("DROP TABLE addresses");
                            database.execSQL("ALTER TABLE addresses_temp RENAME TO addresses");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 90;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Records in flagsStates that orders existed, then drops orders outright.
                        // For example, 3 order rows and flagsStates 4 give 4 | 1 = 5, while 0 rows
                        // leave flagsStates unchanged.
                        Cursor cursor = null;
                        int folderCount = 0;
                        int flagsState = 0;
                        try {
                            cursor = database.rawQuery("select count(*) as total from orders", null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (!cursor.isAfterLast()) {
                                    folderCount = cursor.getInt(cursor.getColumnIndex("total"));
                                }
                                cursor.close();
                            }

                            // Only the row with _id 1, seeded at version 5, is read. If that row
                            // is missing, flagsState stays 0.
                            cursor = database.query("appGlobalState", ColumnSchemas.Tables.PlaceTables.SelectionState.columns, "_id = 1", null, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (!cursor.isAfterLast()) {
                                    flagsState = cursor.getInt(cursor.getColumnIndex("flagsStates"));
                                }
                                cursor.close();
                            }

                            if (folderCount > 0) {
                                Object[] params = { flagsState | 1 };
                                // The bound parameter sets the value computed above on the _id 1
                                // row only.
                                database.execSQL("update appGlobalState set flagsStates = ? where _id = 1 ", params);
                            }
                            // Runs whether or not the count was positive. An exception earlier in
                            // the try skips the drop and leaves orders in place.
                            database.execSQL("DROP TABLE orders");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                        finally {
                            // On the normal path the second cursor is closed inside the try. This
                            // closes whichever cursor an exception left open, and the isClosed
                            // check avoids closing one twice.
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 91;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        try {
                            // codeInfo gains optionTopicId taken from menus. The LEFT OUTER JOIN
                            // keeps codes with no matching menu and gives them a null
                            // optionTopicId.
                            database.execSQL("CREATE TABLE codeInfo_temp (code nvarchar(20), menuId nvarchar(255), locationId nvarchar(255), name nvarchar(255) DEFAULT 'NA', optionTopicId navarchar(255), CONSTRAINT sqlite_autoindex_codeInfo_1 PRIMARY KEY (code))");
                            database.execSQL("INSERT INTO codeInfo_temp SELECT c.code, c.menuId, c.locationId, c.name, m.optionTopicId FROM codeInfo c LEFT OUTER JOIN menus m ON c.menuId = m.menuId");
                            database.execSQL("DROP TABLE codeInfo");
                            database.execSQL("ALTER TABLE codeInfo_temp RENAME TO codeInfo");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }

                        // The menu tables are dropped in a second try, after the copy above that
                        // reads menus, so they go even if that copy failed. The first failing drop
                        // stops the rest.
                        try {
                            database.execSQL("DROP TABLE menus");
                            database.execSQL("DROP TABLE categories");
                            database.execSQL("DROP TABLE entries");
                            database.execSQL("DROP TABLE options");
                            database.execSQL("DROP TABLE optionExtras");
                        }
                        catch (SQLiteException ex) {
                            CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                        }
                    }
                });

                cacheDb.addSchemaChange(new Migration() {
                    @Override
                    public int getVersion() {
                        return 92;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // The rebuild adds isRemoved, written as 0 for every copied row. The
                        // transactions column from version 81 is not read, so tranzaction starts
                        // null. This step is unguarded.
                        database.execSQL("CREATE TABLE diners_temp(groupId nvarchar(255), dinerId nvarchar(255), firstName nvarchar(255), lastName nvarchar(255), avatarId nvarchar(255), isCurrentUser integer, confirmed integer, isRemoved integer DEFAULT 0, instructions nvarchar(1024) DEFAULT '', tranzaction text, coupons text, CONSTRAINT [sqlite_autoindex_diners_1] PRIMARY KEY ([groupId], [dinerId]))");
                        database.execSQL("INSERT INTO diners_temp (groupId, dinerId, firstName, lastName, avatarId, isCurrentUser, confirmed, isRemoved, instructions, coupons) SELECT groupId, dinerId, firstName, lastName, avatarId, isCurrentUser, confirmed, 0, instructions, coupons FROM diners");
                        database.execSQL("DROP TABLE diners");
                        database.execSQL("ALTER TABLE diners_temp RENAME TO diners");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 93;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Three unguarded virtualTables columns without defaults; existing rows
                        // hold null.
                        database.execSQL("alter table virtualTables add column tablePointer nvarchar(20)");
                        database.execSQL("alter table virtualTables add column latitude real");
                        database.execSQL("alter table virtualTables add column longitude real");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 94;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Unguarded and without a default, so existing virtual tables have null
                        // flags.
                        database.execSQL("alter table virtualTables add column flags integer");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 95;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Rebuilt without profileTopicVersion. The other four columns are named on
                        // both sides, so their order in the new table does not depend on the old
                        // one.
                        database.execSQL("CREATE TABLE appGlobalState_temp(_id integer PRIMARY KEY, lastSelectionId integer, userTopicVersion integer DEFAULT 0, flagsStates integer DEFAULT 0, historyTopicVersion integer DEFAULT 0)");
                        database.execSQL("INSERT INTO appGlobalState_temp (_id, lastSelectionId, userTopicVersion, flagsStates, historyTopicVersion) SELECT _id, lastSelectionId, userTopicVersion, flagsStates, historyTopicVersion FROM appGlobalState");
                        database.execSQL("DROP TABLE appGlobalState");
                        database.execSQL("ALTER TABLE appGlobalState_temp RENAME TO appGlobalState");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 96;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        database.execSQL("alter table deliveryAreas add column flags integer");
                        database.execSQL("alter table deliveryAreas add column minDeliveryOrderValue real");

                        // After adding two deliveryAreas columns, the place, location, area,
                        // phone, menu-section and code rows are all removed, so none of them keeps
                        // the null value of the new columns.
                        database.execSQL("DELETE FROM deliveryAreas");
                        database.execSQL("DELETE FROM places");
                        database.execSQL("DELETE FROM locations");
                        database.execSQL("DELETE FROM phoneNumbers");
                        database.execSQL("DELETE FROM menuSections");
                        database.execSQL("DELETE FROM codeInfo");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 97;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        database.execSQL("alter table addresses add column flags integer default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 98;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        database.execSQL("alter table addresses add column originalLatitude real default 0");
                        database.execSQL("alter table addresses add column originalLongitude real default 0");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 99;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // The same six-table clear follows the two flags1 columns, so no place or
                        // location row keeps the default 0.
                        database.execSQL("alter table places add column flags1 integer default 0");
                        database.execSQL("alter table locations add column flags1 integer default 0");

                        database.execSQL("DELETE FROM deliveryAreas");
                        database.execSQL("DELETE FROM places");
                        database.execSQL("DELETE FROM locations");
                        database.execSQL("DELETE FROM phoneNumbers");
                        database.execSQL("DELETE FROM menuSections");
                        database.execSQL("DELETE FROM codeInfo");
                    }
                });


                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 100;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Same clear after the disabledAnalytics column.
                        database.execSQL("alter table locations add column disabledAnalytics integer default 0");

                        database.execSQL("DELETE FROM deliveryAreas");
                        database.execSQL("DELETE FROM places");
                        database.execSQL("DELETE FROM locations");
                        database.execSQL("DELETE FROM phoneNumbers");
                        database.execSQL("DELETE FROM menuSections");
                        database.execSQL("DELETE FROM codeInfo");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 101;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Same clear after the per-location pickupLeadTime column.
                        database.execSQL("alter table locations add column pickupLeadTime integer default 0");

                        database.execSQL("DELETE FROM deliveryAreas");
                        database.execSQL("DELETE FROM places");
                        database.execSQL("DELETE FROM locations");
                        database.execSQL("DELETE FROM phoneNumbers");
                        database.execSQL("DELETE FROM menuSections");
                        database.execSQL("DELETE FROM codeInfo");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 102;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Nullable organizerId on virtualTables.
                        database.execSQL("alter table virtualTables add column organizerId nvarchar(255)");
                    }
                });

                cacheDb.addSchemaChange(new Migration() {

                    @Override
                    public int getVersion() {
                        return 103;
                    }

                    @Override
                    public void migrate(SQLiteDatabase database) {
                        // Recreates virtualTableTopics with the same definition used at version 4
                        // and copies its three columns across.
                        database.execSQL("CREATE TABLE virtualTableTopics_temp(virtualTableId integer, tableTopic nvarchar(255), tableTopicVersion integer, constraint PK_VirtualTableTopics primary key (virtualTableId, tableTopic))");
                        database.execSQL("INSERT INTO virtualTableTopics_temp SELECT virtualTableId, tableTopic, tableTopicVersion FROM virtualTableTopics");
                        database.execSQL("DROP TABLE virtualTableTopics");
                        database.execSQL("ALTER TABLE virtualTableTopics_temp RENAME TO virtualTableTopics");
                    }
                });

            }
        }
        // Both branches above assign cacheDb, so after the first call this returns the stored
        // storage directly.
        return cacheDb;
    }

    /**
     * Returns the locationId of the first codeInfo row whose code equals the argument. It returns
     * null when the code is null or empty, when no row matches, or when no cursor comes back. It
     * uses the database handed to the running migration, so it sees the schema as it stands at
     * that step.
     */
    private String findLocationIdByCode(String code, SQLiteDatabase db) {
        Cursor cursor = null;
        String locationId = null;

        //try to find one row with this code
        if (!CurrencySymbols.isNullOrEmpty(code)) {
            // The code is passed as a bound selection argument, not concatenated into the filter.
            cursor = db.query("codeInfo",
                    new String[] {
                            "code",
                            "locationId"
                    },

                    "code = ?",
                    new String[] {
                            code
                    },
                    null, null, null);
            if (cursor != null) {
                try {
                    // The finally block closes the cursor even if reading the column throws.
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        locationId = cursor.getString(cursor.getColumnIndex("locationId"));
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }

        return locationId;
    }

    /**
     * Seeds favourites from order history. It reads every order newest first and, where the
     * locationId is empty, resolves it through codeInfo. It then counts orders per key and inserts
     * one favourites row with position 0 for each key counted at least twice.
     */
    private void rebuildFavourites(SQLiteDatabase database) {
        List<Order> orders = new ArrayList<>();
        // Needs orders with its code column, present from version 38. This method runs at version
        // 71, before version 90 drops orders.
        Cursor cursor = database.query("orders",
                    new String[] {
                            "placeId",
                            "locationId",
                            "code"
                    },
                    null, null, null, null, "orderDate desc");

        // On an empty result the cursor is already after the last row, so the loop body never runs
        // and no favourites are written.
        cursor.moveToFirst();

        //used to map the possible code to a locationId
        Map<String, String> codesDictionary = new HashMap<>();

        try {
            while (!cursor.isAfterLast()) {
                Order order = new Order();
                order.getCustomer().setId(cursor.getString(cursor.getColumnIndex("placeId")));

                String locationId = cursor.getString(cursor.getColumnIndex("locationId"));
                String code = cursor.getString(cursor.getColumnIndex("code"));

                // Rows with an empty locationId fall back to their code. For example, three rows
                // with code 'C' and no locationId query codeInfo once, and the next two read the
                // result from codesDictionary.
                if (CurrencySymbols.isNullOrEmpty(locationId)) {
                    locationId = codesDictionary.get(code);

                    // A lookup that finds nothing is not stored, so a code with no codeInfo row is
                    // queried again on every row that carries it.
                    if (locationId == null) {
                        locationId = findLocationIdByCode(code, database);
                        if (!CurrencySymbols.isNullOrEmpty(locationId)) {
                            //insert into mapping dictionary
                            codesDictionary.put(code, locationId);
                        }
                    }
                }
                // The resolved value may still be null or empty here.
                order.setReference(locationId);
                orders.add(order);
                cursor.moveToNext();
            }

        }
        finally {
            cursor.close();
        }

        Map<String, Integer> counters = new HashMap<>();
        if (!orders.isEmpty()) {
            for (Order order : orders) {
                // The key joins the customer id and the status name with '#', using an empty
                // string when the status name is null.
                String key = order.getCustomer().getId() + "#" +
                        (order.getStatusName() == null ? "" : order.getStatusName());
                Integer value = counters.get(key);
                if (value == null) {
                    counters.put(key, 1);
                }
                else {
                    counters.put(key, value + 1);
                }
            }

            for (String key : counters.keySet() ) {

                Integer value = counters.get(key);
                String[] values = key.split("#");
                // A key is written only if it was counted at least twice and splitting on '#'
                // gives exactly two parts. For example, key 'P1#x' seen twice inserts placeId 'P1'
                // and locationId 'x'. A placeId containing '#' splits into more than two parts and
                // is skipped.
                if (value != null && value >= 2 && values.length == 2) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("placeId", values[0]);
                    contentValues.put("locationId", values[1]);
                    contentValues.put("position", 0);
                    try {
                        // insertOrThrow raises on a constraint violation, such as an existing
                        // (placeId, locationId) pair. The catch logs it and the loop moves on to
                        // the next key.
                        database.insertOrThrow("favourites", null, contentValues);
                    }
                    catch (SQLiteException ex) {
                        CoreUtils.logDebug(TAG, "SQLite exception:" + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds the request storage on the first call. Unlike the cache, it has no reset setting and
     * no migrations: an existing file is reused as is, and a missing one is replaced by the
     * bundled asset before the storage is created.
     */
    public synchronized ReadWriteStorage getServerDb() {
        if (serverDb == null) {
            boolean exists = hasDatabaseFile("ServerStorageDb");

            if (!exists) {
                copyAssetDatabase("ServerStorageDb");
            }

            // Read from its own key, so the two databases can be at different versions; a missing
            // key gives 1.
            int tmpVersion = SettingsLoader.getSettings().getInt("background.calls.db.version", version);
            serverDb = dbFactory.createStorage("ServerStorageDb", tmpVersion);



            // Registered after createStorage returns and before the storage is handed out. The
            // requests table holds an integer _id key, text fields, and an optional blob with its
            // content type.
            serverDb.addCreator(new TableCreator() {
                @Override
                public void createTables(SQLiteDatabase database) {
                    String query = "create table requests(_id integer primary key, control nvarchar(255), " +
                            "message nvarchar(255), parameters text, file blob, fileContentType varchar(255))";
                    database.execSQL(query);
                }
            });
        }

        return serverDb;
    }

    /**
     * Returns the singleton built during class initialisation; no locking is needed here.
     */
    public static ApplicationStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Overwrites dataDir/databases/<dbName> with the asset of the same name. IOExceptions are
     * printed and swallowed, so callers go on to open whatever is on disk. If the asset cannot be
     * opened, a file just created here stays empty.
     */
    private void copyAssetDatabase(String dbName) {
        File external = getDatabaseDirectory();

        String filePath = dbName;

        // mkdirs also creates any missing parent directory.
        if (!external.exists()) {
            external.mkdirs();
        }

        File file = new File(external, filePath);

        // FileOutputStream truncates an existing file, so nothing of the old contents survives a
        // successful copy.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // The asset path is the bare dbName, so the asset has to sit at the root of the assets
            // folder.
            IOUtils.copy(new BufferedInputStream(assets.open(filePath)), new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the databases directory itself is missing, before the file is even looked
     * for.
     */
    private boolean hasDatabaseFile(String dbName) {
        File external = getDatabaseDirectory();

        if (!external.exists()) {
            return false;
        }

        File file = new File(external, dbName);

        return file.exists();
    }

    /**
     * The File(String, String) constructor joins the leading slash as a separator, so this
     * resolves to dataDir/databases.
     */
    private File getDatabaseDirectory() {
        return new File(appInfo.dataDir, "/databases");
    }
}
