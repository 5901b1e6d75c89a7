/*
 * Callbacks MemoryCursor uses to build a row object from a cursor, then validate and save it.
 */
package com.android.app.util.cursor;

import android.database.Cursor;

import com.android.lib.db.base.DbHelperI;

public interface CreateObject<T>{
	T newInstanceObject(Cursor c, int pos);
	void validate(T data, int i, Object[] data2) throws Exception;
	void saveObject(T data, int i, Object[] data2, DbHelperI dbHelper) throws Exception;
}
