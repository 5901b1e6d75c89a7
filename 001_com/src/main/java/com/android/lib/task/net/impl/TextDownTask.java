/*
 * Sends the combined parameters to the url and returns the String that server.send gives back. Any
 * exception yields null, and that null reaches the result callback like any other result.
 */
package com.android.lib.task.net.impl;

import android.content.Context;

import com.android.lib.network.Server;
import com.android.lib.ui.XActivity;

public class TextDownTask extends BaseDownTask<Context, Integer, String> {

	public TextDownTask(XActivity activity, Server server, DLG_TYPE dlgType, String url) {
		super(activity, server, dlgType, url, null);
	}

	@Override
	public String download(Context... params) {
		try {
			return server.send(url, combineParams(pms));
		} catch (Exception e) {
			return null;
		}
	}

}
