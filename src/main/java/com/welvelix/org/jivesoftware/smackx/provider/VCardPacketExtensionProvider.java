/*
 * Creates a VCardPacketExtension that keeps the element's own name and namespace and copies its
 * jid attribute. Each vCard start tag goes to VCardProvider.parseVCard, which returns on that
 * card's end tag, so the loop goes on with the next sibling until the element's own end tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.VCardPacketExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;data xmlns="solnora-vcard"&gt; (or solnora-multivcard) and its vCard children.
 */
public class VCardPacketExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		VCardPacketExtension extension = new VCardPacketExtension(parser.getName(), parser.getNamespace());
		// Null when the attribute is absent, in which case toXML writes no jid attribute.
		extension.setJid(parser.getAttributeValue("", "jid"));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			// vCard tags are picked up at any depth; every other event is stepped over.
			if (eventType == XmlPullParser.START_TAG && "vCard".equals(parser.getName())) {
				extension.addVCardItems(VCardProvider.parseVCard(parser));
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return extension;
	}
}
