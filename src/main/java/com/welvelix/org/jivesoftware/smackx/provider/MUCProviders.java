/*
 * Holds three providers for multi-user chat. Owner builds a MUCOwner IQ from item elements. User
 * builds a MUCUser from item, status and destroy elements. InitialPresence returns an empty
 * MUCInitialPresence without reading anything. Owner and User each loop from the element's start
 * tag to its matching end tag at the same depth, or to end of document.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.MUCInitialPresence;
import com.welvelix.org.jivesoftware.smackx.packet.MUCOwner;
import com.welvelix.org.jivesoftware.smackx.packet.MUCUser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Providers of the multi-user chat packets: the owner query, the occupant extension of
 * presences and the join extension.
 */
public class MUCProviders {

	public static class Owner implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MUCOwner owner = new MUCOwner();
			int depth = parser.getDepth();
			while (true) {
				int eventType = parser.next();
				// Item start tags are taken at any depth, not only as direct children; each one
				// becomes its own entry added to the owner.
				if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					// getAttributeValue returns null for an absent attribute, so affiliation, jid,
					// nick and role may each be null.
					MUCOwner.Item item = new MUCOwner.Item(parser.getAttributeValue("", "affiliation"));
					item.setJid(parser.getAttributeValue("", "jid"));
					item.setNick(parser.getAttributeValue("", "nick"));
					item.setRole(parser.getAttributeValue("", "role"));
					owner.addItem(item);
				} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return owner;
		}
	}

	public static class User implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MUCUser user = new MUCUser();
			int depth = parser.getDepth();
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						// Affiliation and role go to the constructor and jid and nick to setters;
						// any of them is null when its attribute is absent.
						MUCUser.Item item = new MUCUser.Item(parser.getAttributeValue("", "affiliation"),
								parser.getAttributeValue("", "role"));
						item.setJid(parser.getAttributeValue("", "jid"));
						item.setNick(parser.getAttributeValue("", "nick"));
						user.setItem(item);
					} else if ("status".equals(name)) {
						// The code attribute is passed on as a string, not parsed as a number.
						user.setStatus(new MUCUser.Status(parser.getAttributeValue("", "code")));
					} else if ("destroy".equals(name)) {
						user.setDestroy(new MUCUser.Destroy(parser.getAttributeValue("", "jid")));
					}
				} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return user;
		}
	}

	public static class InitialPresence implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Nothing is read, so the parser stays on the element's start tag.
			return new MUCInitialPresence();
		}
	}
}
