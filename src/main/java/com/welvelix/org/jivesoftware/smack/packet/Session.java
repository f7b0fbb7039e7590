package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * Session establishment. This server answers with the session id in a sessionid child, the id a
 * later Resume names.
 */
public class Session extends IQ {

	private String sessionId = null;

	public Session() {
		setType(IQ.Type.SET);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getChildElementXML() {
		if (sessionId == null) {
			return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
		}
		return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"><sessionid>"
				+ StringUtils.escapeForXML(sessionId) + "</sessionid></session>";
	}
}
