/*
 * Base class for network download tasks. The constructor installs a job that calls download, so
 * subclasses only implement download. Request parameters are given through execute(pms, params).
 * combineParams then sends them to the url after the device id, user name and password taken from
 * the activity.
 */
package com.android.lib.task.net.impl;

import com.android.lib.network.BasicNVP;
import com.android.lib.network.Server;
import com.android.lib.task.net.DownTask;
import com.android.lib.task.net.DownTaskJob;
import com.android.lib.ui.XActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

abstract public class BaseDownTask<P, PR, R> extends DownTask<P, PR, R> {

	protected String url;
	protected List<NameValuePair> pms;

	public BaseDownTask(XActivity activity, Server server, DLG_TYPE dlgType, String url, String msg) {
		super(activity, server, dlgType, msg);
		this.url = url;
		// Inicializar descarga de datos
		setDownTaskJob(new DownTaskJob<P, R>() {
			@Override
			public R doInBackground(P... params) {
				return download(params);
			}
		});
	}

	/**
	 * pms is stored before the task starts, because download reads it on the worker thread.
	 */
	public void execute(List<NameValuePair> pms, P... params) {
		this.pms = pms;
		execute(params);
	}

	/**
	 * The device id, user and password always come first, followed by the caller's pairs in order;
	 * a null list adds only those three.
	 */
	public List<NameValuePair> combineParams(List<NameValuePair> tpms) {
		List<NameValuePair> pms = new ArrayList<NameValuePair>();
		// Deviceid y usuario/password
		pms.add(new BasicNVP(Server.BP.deviceId, this.activity.getImei()));
		pms.add(new BasicNVP(Server.BP.user, this.activity.getUsername()));
		pms.add(new BasicNVP(Server.BP.pass, this.activity.getUserpass()));
		if (tpms != null) {
			for (NameValuePair nvp : tpms) {
				pms.add(nvp);
			}
		}
		return pms;
	}

	abstract public R download(P... params);

}
