/*
 * Name-value pair whose name may be any object, taken through toString, such as an enum constant.
 */
package com.android.lib.network;

import org.apache.http.message.BasicNameValuePair;

public class BasicNVP extends BasicNameValuePair {
	
	public BasicNVP(String name, String value) {
		super(name, value);
	}
	
	public BasicNVP(Object name, String value) {
		super(name.toString(), value);
	}

}
