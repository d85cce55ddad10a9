/*
 * Gives readable database access and registers table creators for first creation.
 */
package com.lormevo.android.widgets.storage

import android.database.sqlite.SQLiteDatabase

interface StorageSource {
    fun getReadableDatabase(): SQLiteDatabase
    fun addCreator(creator: TableCreator)
}
