package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;

/**
 * The muc extension of a presence that joins a room.
 */
public class MUCInitialPresence implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc";

	public MUCInitialPresence() {
	}

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<x xmlns=\"" + NAMESPACE + "\"/>";
	}
}
