/*
 * Base for SQLite-backed storage: subclasses assign helper, and creators collects table creators
 * in registration order for the helper to run. StorageHelper also records the file path for its
 * database name.
 */
package com.lormevo.android.widgets.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class BaseStorage protected constructor() : StorageSource {
    /**
     * A subclass must set this before use; the !! below throws otherwise.
     */
    protected var helper: StorageHelper? = null
    protected var creators: MutableList<TableCreator>? = null

    override fun getReadableDatabase(): SQLiteDatabase {
        return helper!!.readableDatabase
    }

    override fun addCreator(creator: TableCreator) {
        if (creators == null) {
            creators = ArrayList()
        }
        creators!!.add(creator)
    }

    abstract inner class StorageHelper(
            context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int)
        : SQLiteOpenHelper(context, name, factory, version) {
        val path: String

        init {
            path = context.getDatabasePath(name).getPath()
        }
    }
}
