/*
 * Builds the XML of a message extension that carries zero or more vCards. The element name and
 * namespace come from the constructor, and a jid attribute is written only when one was set. Each
 * stored VCard adds its child element XML in the order it was added. The card list is locked on
 * its own monitor for adding, copying and serializing, so these calls may come from different
 * threads.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A business card sent in a message: &lt;data xmlns="solnora-vcard"&gt; with vCard children.
 * "solnora-multivcard" is the form for several receivers, named in the jid attribute separated
 * by ";".
 */
public class VCardPacketExtension implements PacketExtension {

	private String elementName;
	private String namespace;
	private String jid = null;
	/**
	 * Holds VCard objects in the order added; toXML casts each entry back to VCard.
	 */
	private final List vCardItems = new ArrayList();

	public VCardPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void addVCardItems(VCard vCard) {
		synchronized (vCardItems) {
			vCardItems.add(vCard);
		}
	}

	public Collection getVCardItems() {
		synchronized (vCardItems) {
			// Returns a copy, so a caller iterating it holds no lock and does not see later
			// additions.
			return new ArrayList(vCardItems);
		}
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
		// A null jid leaves the attribute out entirely; an empty string still writes jid="".
		if (jid != null) {
			buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
		}
		buf.append(">");
		synchronized (vCardItems) {
			for (int i = 0; i < vCardItems.size(); i++) {
				buf.append(((VCard) vCardItems.get(i)).getChildElementXML());
			}
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}
}
