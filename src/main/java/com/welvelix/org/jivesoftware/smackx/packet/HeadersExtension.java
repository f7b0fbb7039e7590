/*
 * Wraps a caller-supplied list of packet extensions, normally Header objects, in one headers
 * element of the SHIM namespace.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The headers element (SHIM, XEP-0131) holding Header items.
 */
public class HeadersExtension implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/shim";

	private List headers = new ArrayList();

	/**
	 * The given list is kept, not copied, so later changes by the caller show up in toXML; null
	 * keeps the empty default list and gives an empty headers element.
	 */
	public HeadersExtension(List headers) {
		if (headers != null) {
			this.headers = headers;
		}
	}

	public String getElementName() {
		return "headers";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<headers xmlns=\"").append(NAMESPACE).append("\">");
		// Every entry must be a PacketExtension, or the cast throws ClassCastException.
		for (int i = 0; i < headers.size(); i++) {
			buf.append(((PacketExtension) headers.get(i)).toXML());
		}
		buf.append("</headers>");
		return buf.toString();
	}
}
