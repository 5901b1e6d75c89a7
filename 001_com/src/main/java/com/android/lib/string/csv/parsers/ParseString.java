/*
 * Returns the field text unchanged, or trimmed of surrounding whitespace when built with trim
 * true. Null stays null, and the default is no trimming.
 */
package com.android.lib.string.csv.parsers;

import com.android.lib.string.csv.interfaces.IParser;

public class ParseString implements IParser {

	private boolean trim;

	public ParseString() {
		this.trim = false;
	}

	public ParseString(boolean trim) {
		this.trim = trim;
	}

	@Override
	public Object getObject(String value) {
		if (value != null && this.trim) {
			return value.trim();
		} else {
			return value;
		}
	}

}
