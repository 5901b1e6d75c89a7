/*
 * Turns delimited text into a list of typed objects. Each line is split into exactly the
 * configured number of fields, and each field is converted by the parser at the same position. The
 * converted values then go to an IInstanceObject, which builds one result per line. setParsers and
 * setiObject must both be called before parse or parseLine, or those methods throw. The default
 * constructor splits fields on "," and lines on "\n".
 */
package com.android.lib.string.csv;

import com.android.lib.string.csv.interfaces.IInstanceObject;
import com.android.lib.string.csv.interfaces.IParser;

import java.util.ArrayList;
import java.util.List;

public class CSVParser<T> {

	private IParser[] parsers;
	private IInstanceObject<T> iObject;
	private int numColumns;
	private String value_separator;
	private String line_separator;

	public CSVParser(int columns) {
		this.newInstance(columns, ",", "\n");
	}

	public CSVParser(int columns, String value_separator, String line_separator) {
		this.newInstance(columns, value_separator, line_separator);
	}

	private void newInstance(int columns, String value_separator, String line_separator) {
		this.numColumns = columns;
		this.value_separator = value_separator;
		this.line_separator = line_separator;
	}

	public void setParsers(IParser[] parsers) throws Exception {
		if (parsers == null) {
			throw new Exception("Se intenta asignar un valor nulo.");
		}
		if (parsers.length != this.numColumns) {
			throw new Exception("El numero de parsers es diferente al numero de columnas configurado.");
		}
		this.parsers = parsers;
	}

	public IParser[] getParsers() {
		return this.parsers;
	}

	public void setiObject(IInstanceObject<T> iObject) {
		this.iObject = iObject;
	}

	public IInstanceObject<T> getiObject() {
		return iObject;
	}

	public List<T> parse(String data) throws Exception {
		if (data == null || data.trim().length() == 0) {
			throw new Exception("Datos vacios o invalidos.");
		}
		if (parsers == null) {
			throw new Exception("No se ha definido parsers.");
		}
		if (iObject == null) {
			throw new Exception("No se ha definido metodo de instancia.");
		}
		int i = 0;
		// String.split treats line_separator as a regular expression and drops trailing empty
		// lines. A blank line in the middle yields a single empty field, so it fails the column
		// check unless numColumns is 1.
		String[] lines = data.split(line_separator);
		String[] values;
		List<Object> pValues = new ArrayList<Object>();
		String vt;
		List<T> cLines = new ArrayList<T>();
		for (String line : lines) {
			i++;
			// The limit of -1 keeps trailing empty fields, so "a,b," gives three values rather
			// than two.
			values = line.split(value_separator, -1);
			if (values.length != numColumns) {
				throw new Exception("Numero de valores en la linea " + i + " invalidos " + values.length);
			}
			for (int k = 0; k < parsers.length; k++) {
				// Blank or whitespace-only fields are turned into null, so a parser receives null
				// for an empty field instead of an empty string.
				vt = ((values[k] != null && values[k].trim().length() == 0) ? null : values[k]);
				pValues.add(parsers[k].getObject(vt));
			}
			// i is the 1-based line number here. The same pValues list is cleared after each line,
			// so an IInstanceObject must copy any values it keeps before returning.
			cLines.add(iObject.newInstanceObject(pValues, i));
			pValues.clear();
		}
		return cLines;
	}

	public T parseLine(String data, int index) throws Exception {
		if (data == null || data.trim().length() == 0) {
			throw new Exception("Datos vacios o invalidos.");
		}
		if (parsers == null) {
			throw new Exception("No se ha definido parsers.");
		}
		if (iObject == null) {
			throw new Exception("No se ha definido metodo de instancia.");
		}
		int i = 0;
		List<Object> pValues = new ArrayList<Object>();
		String[] values;
		String vt;
		values = data.split(value_separator, -1);
		if (values.length != numColumns) {
			throw new Exception("Numero de valores en la linea " + i + " invalidos " + values.length);
		}
		for (int k = 0; k < parsers.length; k++) {
			vt = (values[k].trim().length() == 0 ? null : values[k]);
			pValues.add(parsers[k].getObject(vt));
		}
		// index is passed through unchanged from the caller. FileCSVDownTask, for example, passes
		// a counter that starts at 0.
		T cLine = iObject.newInstanceObject(pValues, index);
		pValues.clear();
		return cLine;
	}

}
