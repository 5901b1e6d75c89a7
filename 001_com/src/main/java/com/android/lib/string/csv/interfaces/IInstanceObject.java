/*
 * Builds one result object from a line's converted values and its index.
 */
package com.android.lib.string.csv.interfaces;

import java.util.List;

public interface IInstanceObject<T> {

	public T newInstanceObject(List<Object> values, int index);

}
