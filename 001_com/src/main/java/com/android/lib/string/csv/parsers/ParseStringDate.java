/*
 * Parses a field in the pattern yyyy-MM-dd HH:mm:ss into a Date, using the default time zone. A
 * null field yields null. Text that fails to parse also yields null, after its ParseException
 * stack trace is printed.
 */
package com.android.lib.string.csv.parsers;

import com.android.lib.string.csv.interfaces.IParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ParseStringDate implements IParser {

	static Calendar calendar = Calendar.getInstance();

	@Override
	public Object getObject(String value) {
		Date dateObject = null;
		if (value != null) {
			SimpleDateFormat curFormater;
			try {
				curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateObject = curFormater.parse(value);
			} catch (ParseException e) {
				dateObject = null;
				e.printStackTrace();
			}
		}
		return dateObject;
	}

}
