/*
 * Converts a field with Double.parseDouble and passes null through; malformed text throws
 * NumberFormatException.
 */
package com.android.lib.string.csv.parsers;

import com.android.lib.string.csv.interfaces.IParser;

public class ParseDouble implements IParser {

	@Override
	public Object getObject(String value) {
		Object object = null;
		if (value != null) {
			object = Double.parseDouble(value);
		}
		return object;
	}

}
