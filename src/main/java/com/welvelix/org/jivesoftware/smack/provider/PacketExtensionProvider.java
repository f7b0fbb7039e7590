package com.welvelix.org.jivesoftware.smack.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one extension element. It is called with the parser on the element's start tag and
 * must leave it on the element's end tag.
 */
public interface PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
