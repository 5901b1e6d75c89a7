/*
 * Reads a field as epoch milliseconds and returns the matching Date. A null field gives null, and
 * non-numeric text throws NumberFormatException.
 */
package com.android.lib.string.csv.parsers;

import com.android.lib.string.csv.interfaces.IParser;

import java.util.Calendar;

public class ParseDate implements IParser {

	static Calendar calendar = Calendar.getInstance();

	@Override
	public Object getObject(String value) {
		Object object = null;
		if (value != null) {
			Long now = Long.parseLong(value);
			calendar.setTimeInMillis(now);
			object = calendar.getTime();
		}
		return object;
	}

}
