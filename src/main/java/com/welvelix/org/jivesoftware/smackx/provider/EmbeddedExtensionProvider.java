/*
 * Collects the current element's attributes into a map, walks its direct children and parses each
 * one with PacketParserUtils.parsePacketExtension, then passes name, namespace, attributes and the
 * parsed children to createExtension. A subclass only supplies that factory. The loop stops on the
 * element's own end tag, or at end of document, where truncated input yields the children parsed
 * so far.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smack.util.PacketParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of providers for an element whose children are extensions themselves: the children are
 * parsed with their own providers and handed to createExtension with the element's name,
 * namespace and attributes.
 */
public abstract class EmbeddedExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String name = parser.getName();
		String namespace = parser.getNamespace();
		Map attributes = new HashMap();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		List content = new ArrayList();
		// A direct child's start tag reports depth + 1, and the element's own end tag reports this
		// same depth again, which bounds the loop.
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			// Only direct children are handed on; each child's provider must return with the
			// parser on that child's end tag, or the loop would go on to meet the child's inner
			// tags itself.
			if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				content.add(PacketParserUtils.parsePacketExtension(parser.getName(), parser.getNamespace(), parser));
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return createExtension(name, namespace, attributes, content);
	}

	protected abstract PacketExtension createExtension(String currentElement, String currentNamespace,
			Map attributeMap, List content);
}
