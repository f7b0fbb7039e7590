/*
 * Builds the resource-binding request, a SET whose bind child holds an optional resource and an
 * optional jid. Each one is escaped when set and left out when null, so a Bind with neither field
 * set writes an empty bind element.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * Resource binding: the request names a resource, the result carries the full jid.
 */
public class Bind extends IQ {

	private String resource = null;
	private String jid = null;

	public Bind() {
		// Binding is a SET, so the constructor replaces the GET default that IQ starts with.
		setType(IQ.Type.SET);
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">");
		if (resource != null) {
			buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
		}
		if (jid != null) {
			buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		}
		buf.append("</bind>");
		return buf.toString();
	}
}
