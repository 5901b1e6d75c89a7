/*
 * Converts a field with Integer.parseInt and passes null through; malformed or out-of-range text
 * throws NumberFormatException.
 */
package com.android.lib.string.csv.parsers;

import com.android.lib.string.csv.interfaces.IParser;

public class ParseInt implements IParser {

	@Override
	public Object getObject(String value) {
		Object object = null;
		if (value != null) {
			object = Integer.parseInt(value);
		}
		return object;
	}

}
