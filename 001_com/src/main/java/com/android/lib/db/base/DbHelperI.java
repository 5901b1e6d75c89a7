package com.android.lib.db.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Implemented by the library's callers: their database connections and the queries that
 * JobSync runs to find, read and mark the rows to sync.
 */
public interface DbHelperI {
	SQLiteDatabase getRDB();

	SQLiteDatabase getWDB();

	/**
	 * Number of rows whose state is not syncState.
	 */
	int getSyncCount(SQLiteDatabase db, String syncState);

	/**
	 * Up to limit rows in state fromState, which are first set to sendState.
	 */
	Cursor selectForSync(SQLiteDatabase db, int limit, String fromState, String sendState);

	/**
	 * Marks the rows in state sendState as syncState.
	 */
	void updateForSync(SQLiteDatabase db, int total, String sendState, String syncState);
}
