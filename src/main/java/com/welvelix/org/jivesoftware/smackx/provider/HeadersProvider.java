package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smackx.packet.HeadersExtension;

import java.util.List;
import java.util.Map;

/**
 * Parses headers in a packet. It leaves it up to the Header provider to get the details of each
 * header; the parsed headers are collected into a HeadersExtension.
 * 
 */
public class HeadersProvider extends EmbeddedExtensionProvider {

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final PacketExtension createExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
		// Only the parsed child content is kept; element name, namespace and attributes are not
		// used.
		return new HeadersExtension(content);
	}
}
