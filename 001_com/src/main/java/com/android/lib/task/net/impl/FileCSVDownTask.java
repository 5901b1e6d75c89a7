/*
 * Downloads a CSV file through the server, then opens it by name from the activity's private files
 * and reads it line by line. Each line is parsed with the configured CSVParser. The parsed item,
 * with its zero-based index, goes to an optional FileCSVDownTaskJob. The task's result is the
 * number of lines processed, or null if downloading, parsing or item handling throws. setCsv must
 * be called before running, and the file name comes from setFile or the execute overloads.
 */
package com.android.lib.task.net.impl;

import android.util.Log;

import com.android.lib.network.Server;
import com.android.lib.string.csv.CSVParser;
import com.android.lib.ui.XActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.NameValuePair;

public class FileCSVDownTask<T> extends BaseDownTask<String, Integer, Integer> {

	final String TAG = this.getClass().getName();
	private String file;
	private CSVParser<T> csv;
	private FileCSVDownTaskJob<T> fileWork;

	public FileCSVDownTask(XActivity activity, Server server, DLG_TYPE dlgType, String url) {
		super(activity, server, dlgType, url, null);
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void execute(List<NameValuePair> pms, String file) {
		this.pms = pms;
		this.file = file;
		execute((String[]) null);
	}

	public void execute(List<NameValuePair> pms, String file, String... params) {
		this.pms = pms;
		this.file = file;
		execute(params);
	}

	public CSVParser<T> getCsv() {
		return csv;
	}

	public void setCsv(CSVParser<T> csv) {
		this.csv = csv;
	}

	public FileCSVDownTaskJob<T> getFileWork() {
		return fileWork;
	}

	public void setFileWork(FileCSVDownTaskJob<T> fileWork) {
		this.fileWork = fileWork;
	}

	@Override
	public Integer download(String... params) {
		int i = 0;
		InputStream is = null;
		InputStreamReader inputreader = null;
		BufferedReader buffreader = null;
		try {
			server.sendAndDownload(url, combineParams(pms), file);
			is = this.activity.openFileInput(file);
			if (is != null) {
				inputreader = new InputStreamReader(is);
				buffreader = new BufferedReader(inputreader);
				String line = "";
				T value;
				while ((line = buffreader.readLine()) != null) {
					// The counter i starts at 0, so indexes here are zero-based, unlike the
					// 1-based ones that parse gives.
					value = csv.parseLine(line, i);
					if (i % 100 == 0) {
						Log.d(TAG, "Total:" + i);
					}
					if (fileWork != null) {
						fileWork.workItem(this.activity, value, i);
					}
					// counted with or without a fileWork, so the item count is returned
					i++;
				}
			}
			// An empty file gives a count of 0.
			return new Integer(i);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (inputreader != null) {
					inputreader.close();
				}
				if (buffreader != null) {
					buffreader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
