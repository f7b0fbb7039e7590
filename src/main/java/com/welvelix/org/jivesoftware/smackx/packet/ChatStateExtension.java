/*
 * Wraps one ChatState value as a packet extension and writes it as an empty element in the
 * chatstates namespace, named after the state.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smackx.ChatState;

/**
 * One chat state, e.g. &lt;composing xmlns="http://jabber.org/protocol/chatstates"/&gt;.
 */
public class ChatStateExtension implements PacketExtension {

	public static final String namespace = "http://jabber.org/protocol/chatstates";

	private ChatState state;

	public ChatStateExtension(ChatState state) {
		this.state = state;
	}

	/**
	 * The element name is the enum constant's name, so a null state cannot be serialized; gone,
	 * for example, gives an empty gone element.
	 */
	public String getElementName() {
		return state.name();
	}

	public String getNamespace() {
		return namespace;
	}

	public String toXML() {
		return "<" + getElementName() + " xmlns=\"" + namespace + "\"/>";
	}
}
