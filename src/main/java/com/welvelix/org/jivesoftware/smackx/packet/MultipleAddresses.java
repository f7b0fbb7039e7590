/*
 * Collects addresses as six-slot string arrays and writes each one as an address element inside
 * the addresses wrapper.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extended stanza addressing (XEP-0033): a list of typed addresses.
 */
public class MultipleAddresses implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/address";

	private final List addresses = new ArrayList();

	public void addAddress(String type, String jid, String node, String desc, boolean delivered, String uri) {
		// The slots follow the order of names in toXML. A false delivered is stored as null, so
		// that attribute is left out, while true writes delivered="true".
		addresses.add(new String[] { type, jid, node, desc, delivered ? "true" : null, uri });
	}

	public String getElementName() {
		return "addresses";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		String[] names = { "type", "jid", "node", "desc", "delivered", "uri" };
		StringBuilder buf = new StringBuilder();
		buf.append("<addresses xmlns=\"").append(NAMESPACE).append("\">");
		for (int i = 0; i < addresses.size(); i++) {
			String[] address = (String[]) addresses.get(i);
			buf.append("<address");
			// Only slots that are not null become attributes; addAddress("to", "a@x", null, null,
			// false, null) gives an address with just type and jid.
			for (int j = 0; j < names.length; j++) {
				if (address[j] != null) {
					buf.append(" ").append(names[j]).append("=\"")
							.append(StringUtils.escapeForXML(address[j])).append("\"");
				}
			}
			buf.append("/>");
		}
		buf.append("</addresses>");
		return buf.toString();
	}
}
