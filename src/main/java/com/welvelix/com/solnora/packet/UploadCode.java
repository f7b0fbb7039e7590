/*
 * Builds a GET IQ sent to a fixed server name. Its uploadcode child carries an optional share
 * count and an optional code, and the same class holds the code that UploadCodeProvider reads from
 * replies.
 */
package com.welvelix.com.solnora.packet;

import com.huawei.hotalk.config.GlobalState;
import com.welvelix.org.jivesoftware.smack.packet.IQ;

public class UploadCode extends IQ {

	private String sharecount = null;
	private String code = null;

	public UploadCode() {
		super();
		setType(Type.GET);
		setTo("im.example");
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<uploadcode xmlns=\"solnora:iq:uploadcode\">");
		// The jid element is written only when sharecount is set, and its value is read from
		// global state when the XML is built rather than stored on the packet.
		if (sharecount != null) {
			buf.append("<sharecount>" + sharecount + "</sharecount>");
			buf.append("<jid>" + GlobalState.jid + "</jid>");
		}
		if (code != null) {
			buf.append("<code>" + code + "</code>");
		}
		buf.append("</uploadcode>\n");
		return buf.toString();
	}
	
	public String getCode() {
		return code;
	}

	public String getSharecount() {
		return sharecount;
	}

	public void setCode(String code) {
		this.code = code;
	}


	public void setSharecount(String sharecount) {
		this.sharecount = sharecount;
	}

	

}
