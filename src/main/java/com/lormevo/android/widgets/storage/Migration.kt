/*
 * A schema change that migrate applies when an upgrade reaches version.
 */
package com.lormevo.android.widgets.storage

import android.database.sqlite.SQLiteDatabase

interface Migration {
    val version: Int

    fun migrate(sqLiteDatabase: SQLiteDatabase)
}
