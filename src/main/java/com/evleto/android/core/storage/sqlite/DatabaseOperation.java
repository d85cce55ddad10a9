/*
 * Defines a unit of work that runs against an open SQLite database.
 */
package com.evleto.android.core.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseOperation {
  public Object run(SQLiteDatabase db);
}
