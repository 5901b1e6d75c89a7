/*
 * Converts one raw CSV field, null when blank, into an object.
 */
package com.android.lib.string.csv.interfaces;

public interface IParser {

	public Object getObject(String value);

}
