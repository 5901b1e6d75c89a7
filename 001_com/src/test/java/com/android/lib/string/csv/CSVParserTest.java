/*
 * Checks CSVParser. Each line is split into as many values as there are columns, and each value
 * goes through its column's parser. The parsed values, with the line's index, go to the
 * IInstanceObject, and parse returns its results as a list. CSVParser(int) splits on commas and
 * newlines; CSVParser(int, String, String) takes both separators. parse numbers lines from 1, and
 * parseLine takes the index from its caller.
 */
package com.android.lib.string.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.android.lib.string.csv.interfaces.IInstanceObject;
import com.android.lib.string.csv.interfaces.IParser;
import com.android.lib.string.csv.parsers.ParseDate;
import com.android.lib.string.csv.parsers.ParseDouble;
import com.android.lib.string.csv.parsers.ParseInt;
import com.android.lib.string.csv.parsers.ParseLong;
import com.android.lib.string.csv.parsers.ParseString;
import com.android.lib.string.csv.parsers.ParseStringDate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CSVParserTest {

	private static final IInstanceObject<String> JOIN = new IInstanceObject<String>() {
		public String newInstanceObject(List<Object> values, int index) {
			return index + "=" + values;
		}
	};

	@Test
	public void turnsEachLineIntoAnObjectWithOneParserAColumn() throws Exception {
		CSVParser<String> csv = new CSVParser<String>(3);
		csv.setParsers(new IParser[]{new ParseInt(), new ParseString(true), new ParseDouble()});
		csv.setiObject(JOIN);
		// Fields are trimmed, so " ana " becomes ana; ParseString(true) turns the blank second
		// field into null, and ParseDouble does the same for the empty third.
		assertEquals("[1=[1, ana, 2.5], 2=[2, null, null]]", csv.parse("1, ana ,2.5\n2, ,").toString());

		CSVParser<String> line = new CSVParser<String>(3, ";", "\n");
		line.setParsers(new IParser[]{new ParseLong(), new ParseDate(), new ParseStringDate()});
		line.setiObject(new IInstanceObject<String>() {
			public String newInstanceObject(List<Object> values, int index) {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return index + ":" + values.get(0) + "|" + ((Date) values.get(1)).getTime() + "|" + f.format((Date) values.get(2));
			}
		});
		// ParseLong keeps 9000000000, beyond the int range; ParseDate reads a number as
		// milliseconds, which getTime returns unchanged; ParseStringDate reads "yyyy-MM-dd
		// HH:mm:ss" text, which the callback formats back to the same string.
		assertEquals("7:9000000000|86400000|2024-03-05 12:20:30", line.parseLine("9000000000;86400000;2024-03-05 12:20:30", 7));
		assertEquals("8:1|0|2023-06-16 16:45:00", line.parseLine("1;0;2023-06-16 16:45:00", 8));
	}

	@Test
	public void refusesBadInputAndConfiguration() throws Exception {
		// The failures come in order of setup: no parsers; a parser count other than the column
		// count, refused at setParsers; no instance callback; blank data; and a line with more
		// values than columns, reported with its 1-based line number and its value count.
		CSVParser<String> csv = new CSVParser<String>(2);
		expectFailure(csv, "a,b", "No se ha definido parsers.");
		try {
			csv.setParsers(new IParser[]{new ParseInt()});
			fail();
		} catch (Exception expected) {
			assertEquals("El numero de parsers es diferente al numero de columnas configurado.", expected.getMessage());
		}
		csv.setParsers(new IParser[]{new ParseInt(), new ParseString()});
		expectFailure(csv, "1,a", "No se ha definido metodo de instancia.");
		csv.setiObject(JOIN);
		expectFailure(csv, " ", "Datos vacios o invalidos.");
		expectFailure(csv, "1,a\n2,b,c", "Numero de valores en la linea 2 invalidos 3");
		// An unparseable date gives null rather than an exception.
		assertNull(new ParseStringDate().getObject("not a date"));
	}

	private static void expectFailure(CSVParser<String> csv, String data, String message) {
		try {
			csv.parse(data);
			fail(message);
		} catch (Exception expected) {
			assertEquals(message, expected.getMessage());
		}
	}
}
