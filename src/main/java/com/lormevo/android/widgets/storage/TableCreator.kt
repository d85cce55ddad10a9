/*
 * Creates tables in a database when the storage first creates it.
 */
package com.lormevo.android.widgets.storage

import android.database.sqlite.SQLiteDatabase

interface TableCreator {
    fun createTables(sqLiteDatabase: SQLiteDatabase)
}
