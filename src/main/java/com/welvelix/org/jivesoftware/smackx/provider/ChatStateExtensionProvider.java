/*
 * Maps the current element's name to a ChatState constant and wraps it in a ChatStateExtension,
 * reading nothing else and leaving the parser where it is.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.ChatState;
import com.welvelix.org.jivesoftware.smackx.packet.ChatStateExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a chat state; the element name is the state.
 */
public class ChatStateExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		ChatState state;
		try {
			state = ChatState.valueOf(parser.getName());
		} catch (IllegalArgumentException e) {
			state = ChatState.active;
		}
		return new ChatStateExtension(state);
	}
}
