/*
 * Sends the combined parameters to the url and returns the XmlMessage from sendAndGetXml. Any
 * exception is swallowed and yields null, and that null reaches the result callback like any other
 * result.
 */
package com.android.lib.task.net.impl;

import android.content.Context;

import com.android.lib.network.Server;
import com.android.lib.network.message.XmlMessage;
import com.android.lib.ui.XActivity;

public class XmlDownTask extends BaseDownTask<Context, Integer, XmlMessage> {

	public XmlDownTask(XActivity activity, Server server, DLG_TYPE dlgType, String url) {
		super(activity, server, dlgType, url, null);
	}

	@Override
	public XmlMessage download(Context... params) {
		try {
			return server.sendAndGetXml(url, combineParams(pms));
		} catch (Exception e) {
			return null;
		}
	}

}
