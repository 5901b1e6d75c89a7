/*
 * Holds one sync step's settings that JobSync reads while syncing: the number of rows sent per
 * request, the name, the target URL, the database helper and the line parser. fullName can be set
 * only through its setter.
 */
package com.android.app.util.sync;

import com.android.lib.db.base.DbHelperI;

public class JobStep {
	private int totalToSync;
	private String name;
	private String fullName;
	private String url;
	private DbHelperI dbi;
	private IDataParse idp;

	public JobStep() {
	}

	/**
	 * The constructor leaves fullName null; JobSync divides by totalToSync, so a zero value makes
	 * the sync of this step fail.
	 */
	public JobStep(int totalToSync, String name, String url, DbHelperI dbi,
			IDataParse idp) {
		setTotalToSync(totalToSync);
		setName(name);
		setUrl(url);
		setDbi(dbi);
		setIdp(idp);
	}

	public void setTotalToSync(int totalToSync) {
		this.totalToSync = totalToSync;
	}

	public int getTotalToSync() {
		return totalToSync;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setDbi(DbHelperI dbi) {
		this.dbi = dbi;
	}

	public DbHelperI getDbi() {
		return this.dbi;
	}

	public void setIdp(IDataParse idp) {
		this.idp = idp;
	}

	public IDataParse getIdp() {
		return this.idp;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
