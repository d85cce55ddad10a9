/*
 * Adds writable database access and the registration of migrations that run on upgrade.
 */
package com.lormevo.android.widgets.storage

import android.database.sqlite.SQLiteDatabase

interface ReadWriteStorage : StorageSource {
    fun getWritableDatabase(): SQLiteDatabase
    fun addSchemaChange(schemaChanger: Migration)
}
