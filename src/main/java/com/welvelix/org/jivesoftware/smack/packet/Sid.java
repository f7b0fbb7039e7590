/*
 * Builds a GET IQ whose sid element holds the sid value as its text. With no value set, it
 * serializes as an empty sid element followed by a newline.
 */
package com.welvelix.org.jivesoftware.smack.packet;

public class Sid extends IQ {

	private String sid = null;

	public Sid() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<sid xmlns=\"solnora:iq:sid\">");

		if (sid != null) {
			builder.append(sid);
		}
		builder.append("</sid>\n");
		return builder.toString();
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

}
