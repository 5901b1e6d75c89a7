/*
 * Turns a cursor row into one separated line; isNull maps null or "null" to empty.
 */
package com.android.app.util.sync;

import android.database.Cursor;

public abstract class IDataParse {

	public abstract String parseLine(Cursor c, String sep);
	
	protected String isNull(String data) {
		if (data == null || "null".equals(data)) {
			return "";
		}
		return data;
	}
}
