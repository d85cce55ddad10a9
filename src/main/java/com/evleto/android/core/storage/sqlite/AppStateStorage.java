/*
 * Reads and writes the single appGlobalState row with _id 1. That row holds the last selection id,
 * the user and history topic versions, and a flags integer. Each getter queries the row and
 * returns 0 when it is absent. Each setter issues an UPDATE through execute and never inserts, so
 * it has effect only once the row exists.
 */
package com.evleto.android.core.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lormevo.android.widgets.storage.StorageSource;

public class AppStateStorage extends StorageAccessor {

	public AppStateStorage(StorageSource storage) {
		super(storage);
	}
	
	public int getLastSelectionId() {
		Cursor cursor = null;
		try {
			cursor = query("appGlobalState", ColumnSchemas.Tables.PlaceTables.SelectionState.columns, "_id = 1", null, null, null);
			// On an empty result isAfterLast is true, which is how a missing row is detected.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				return cursor.getInt(cursor.getColumnIndex("lastSelectionId"));
			}
		} finally {
			// The finally block closes the cursor even on the early return.
			if (cursor != null) {
				cursor.close();
			}
		}

		// A missing row reads as 0, the same as a stored 0.
		return 0;
	}

	public int getUserTopicVersion() {
		Cursor cursor = null;
		try {
			cursor = query("appGlobalState", ColumnSchemas.Tables.PlaceTables.SelectionState.columns, "_id = 1", null, null, null);
			cursor.moveToFirst();
			// Same single-row read as getLastSelectionId, for another column.
			if (!cursor.isAfterLast()) {
				return cursor.getInt(cursor.getColumnIndex("userTopicVersion"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}

	public int getFlagsStates() {
		Cursor cursor = null;
		try {
			cursor = query("appGlobalState", ColumnSchemas.Tables.PlaceTables.SelectionState.columns, "_id = 1", null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// The whole flags integer is returned; no bits are split out here.
				return cursor.getInt(cursor.getColumnIndex("flagsStates"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}

	public void setHistoryTopicVersion(final int version) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				// The bound parameter keeps the value out of the SQL text.
				String sql = "update appGlobalState set historyTopicVersion = ? where _id = 1";
				database.execSQL(sql, new Object[] {version});
				return null;
			}
		});
	}

	public int getHistoryTopicVersion() {
		Cursor cursor = null;
		try {
			cursor = query("appGlobalState", ColumnSchemas.Tables.PlaceTables.SelectionState.columns, "_id = 1", null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// Returns 0 when the row is missing, as the other getters do.
				return cursor.getInt(cursor.getColumnIndex("historyTopicVersion"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}

	public void setUserTopicVersion(final int version) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				String sql = "update appGlobalState set userTopicVersion = ? where _id = 1";
				// Overwrites the value unconditionally, unlike updateLastSelectionId.
				database.execSQL(sql, new Object[] {version});
				return null;
			}
		});
	}

	public void updateLastSelectionId(final int lastSelectionId) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				// the stored id only ever grows
				String sql = "update appGlobalState set lastSelectionId = max(?, lastSelectionId) where _id = 1";
				// Example: with 7 stored, a call with 5 keeps 7 and a call with 9 stores 9.
				// SQLite's multi-argument max returns NULL if the column is NULL.
				database.execSQL(sql, new Object[] {lastSelectionId});
				return null;
			}
		});
	}

	public void setFlagsStates(final int flags) {
		execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase database) {
				String sql = "update appGlobalState set flagsStates = ? where _id = 1";
				// Replaces all flags at once, so callers must pass the full combined value.
				database.execSQL(sql, new Object[] {flags});
				return null;
			}
		});
	}

}
