/*
 * Read-write SQLite storage whose helper builds tables from registered creators, applies
 * registered migrations version by version on upgrade, and tolerates downgrades by writing the
 * newer version back on open. SQLiteOpenHelper runs these callbacks only when a database is first
 * requested, so creators and migrations must be registered before the first getReadableDatabase or
 * getWritableDatabase call.
 */
package com.lormevo.android.widgets.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.lormevo.android.widgets.Widgets

class DefaultReadWriteStorage(name: String, version: Int) : BaseStorage(), ReadWriteStorage {
    private var migrations: MutableMap<Int, MutableList<Migration>>? = null
    private val tablesToDrop: MutableList<String> = mutableListOf()

    override fun getWritableDatabase(): SQLiteDatabase {
        return helper!!.writableDatabase
    }

    /**
     * Groups migrations by target version; several migrations for one version run in the order
     * they were added.
     */
    override fun addSchemaChange(schemaChanger: Migration) {
        if (migrations == null) {
            migrations = HashMap()
        }
        var migrationList = migrations!![schemaChanger.version]
        if (migrationList == null) {
            migrationList = mutableListOf()
            migrations!![schemaChanger.version] = migrationList
        }
        migrationList.add(schemaChanger)
    }

    private inner class VersionedHelper internal constructor(
            context: Context,
            name: String,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int)
        : StorageHelper(context, name, factory, version) {
        /**
         * -1 means there is no version to restore; any other value is the version onOpen writes
         * back.
         */
        private var pendingVersion = -1

        override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
            if (creators != null && !creators!!.isEmpty()) {
                for (creator in creators!!) {
                    creator.createTables(sqLiteDatabase)
                }
            }
        }

        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (!tablesToDrop.isEmpty()) {
                Log.d(TAG, "Cleaning tables ... ")
                for (table in tablesToDrop) {
                    // A null where clause deletes every row, while the tables themselves remain.
                    sqLiteDatabase.delete(table, null, null)
                }
                tablesToDrop.clear()
            }
            if (migrations != null) {
                Log.d(TAG, "Upgrading from version [" + oldVersion + "] to version [" + newVersion + "]")
                // The post-increment runs each version after oldVersion up to newVersion: old 2
                // and new 4 runs versions 3 then 4. Versions with no list are skipped.
                var i = oldVersion
                while (i++ < newVersion) {
                    val migrationList = migrations!![i]
                    if (migrationList != null) {
                        for (migration in migrationList) {
                            migration.migrate(sqLiteDatabase)
                        }
                    }
                }
                migrations!!.clear()
            }
        }

        /**
         * Overriding this stops SQLiteOpenHelper's default downgrade exception; the framework
         * still stores newVersion after this returns.
         */
        override fun onDowngrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            Log.d(TAG, "Application is using a newer database than the requested one. Do not downgrade it.")
            // Keep the newer version so onOpen can restore it.
            pendingVersion = oldVersion
        }

        override fun onOpen(sqLiteDatabase: SQLiteDatabase) {
            if (pendingVersion != -1) {
                sqLiteDatabase.beginTransaction()
                try {
                    sqLiteDatabase.version = pendingVersion
                    sqLiteDatabase.setTransactionSuccessful()
                } finally {
                    sqLiteDatabase.endTransaction()
                }
                pendingVersion = -1
            }
        }
    }

    companion object {
        private var TAG = "DefaultReadWriteStorage"
    }

    init {
        // The helper uses the application context, and no database opens until one is first
        // requested.
        helper = VersionedHelper(Widgets.widgets.getApplication(),
                name,
                null,
                version)
    }

}
