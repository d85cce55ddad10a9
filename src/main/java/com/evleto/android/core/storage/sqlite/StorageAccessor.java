/*
 * Runs database work against a StorageSource inside a transaction. It uses a writable database
 * when the source is a ReadWriteStorage and a readable one otherwise. Callers wrap their work in a
 * DatabaseOperation, which execute commits when run returns, and both query overloads go through
 * the same path.
 */
package com.evleto.android.core.storage.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.storage.ReadWriteStorage;
import com.lormevo.android.widgets.storage.StorageSource;

public class StorageAccessor {
	private StorageSource provider;
	private boolean useDefaultDb=true;
  
	public StorageAccessor(StorageSource provider){
		super();
		this.provider=provider;
		// Only ReadWriteStorage is cast to reach getWritableDatabase, so any other source falls
		// back to getReadableDatabase.
		if(provider instanceof ReadWriteStorage){
			useDefaultDb=false;
		}
	}
	public void release() {
	
  }
  
	/**
	 * Returns the operation's result after committing. If run throws SQLException, the error is
	 * logged, endTransaction rolls the work back and null is returned. Other exceptions still end
	 * the transaction in finally and then propagate.
	 */
	public Object execute(DatabaseOperation operation) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		Object res = null;
		try {
			res = operation.run(db);
			db.setTransactionSuccessful();

		} catch (SQLException ex) {
			CoreUtils.logDebug("Sk:StorageAccessor","There was an error executing SQL operation on database:"+ ex.getMessage());
		} finally {
			db.endTransaction();

		}
		return res;
	}

	private SQLiteDatabase getDatabase() {
		if(!useDefaultDb){
			return ((ReadWriteStorage) provider).getWritableDatabase();
		} else {
			return provider.getReadableDatabase();
		}
	}

	public Cursor query(final String table, final String[] columns,
			final String selection, final String[] selectionArgs,
			final String having, final String orderBy) {

		return query(table, columns, selection, selectionArgs, having, orderBy,
				null);
	}

	

	/**
	 * Passes null as groupBy to SQLiteDatabase.query, so the having argument lands in the having
	 * slot; the shorter overload passes a null limit, which means no row limit.
	 */
	public Cursor query(final String table, final String[] columns, final String selection, final String[] selectionArgs, final String having,final String orderBy, final String limit) {

		return (Cursor) execute(new DatabaseOperation() {
			@Override
			public Object run(SQLiteDatabase db) {
				return db.query(table, columns, selection, selectionArgs, null, having, orderBy, limit);
			}
		});
	}
}
