package com.welvelix.org.jivesoftware.smack.packet;

/**
 * urn:xmpp:ping. The app pings the server as its heartbeat and answers the server's pings.
 */
public class XmppPing extends IQ {

	public XmppPing() {
	}

	public String getChildElementXML() {
		return "<ping xmlns=\"urn:xmpp:ping\"/>";
	}
}
