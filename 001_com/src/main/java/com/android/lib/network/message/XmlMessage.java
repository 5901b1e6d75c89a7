package com.android.lib.network.message;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The server's XML reply: {@code <xml><mid>0</mid><message>...</message></xml>}.
 * A good reply carries MSG.OK's ordinal as its mid.
 */
@Root(name = "xml")
public class XmlMessage {

	public enum MSG {
		OK, ERROR
	}

	@Element(name = "mid")
	private int mid;

	@Element(name = "message", required = false)
	private String message;

	public int getMid() {
		return mid;
	}

	public String getMessage() {
		return message;
	}
}
