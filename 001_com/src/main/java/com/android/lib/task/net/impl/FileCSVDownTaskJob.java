/*
 * Handles one parsed CSV item with its zero-based index; an exception it throws makes the download
 * task return null.
 */
package com.android.lib.task.net.impl;

import com.android.lib.ui.XActivity;

public interface FileCSVDownTaskJob<T> {

	void workItem(XActivity activity, T item, int i) throws Exception;

}
