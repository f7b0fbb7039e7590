/*
 * Builds a SolnoraMagicExtension from a parser placed on its start tag. It reads the text of the
 * magicurl and receivers children until it meets a data end tag or the document end.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.SolnoraMagicExtension;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;data xmlns="solnora-magic"&gt;: the magic url and the ";"-separated receivers.
 */
public class SolnoraMagicExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		SolnoraMagicExtension extension = new SolnoraMagicExtension("data", "solnora-magic");
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("magicurl".equals(parser.getName())) {
					extension.setMagicurl(parser.nextText());
				} else if ("receivers".equals(parser.getName())) {
					ArrayList receivers = new ArrayList();
					// Blank parts are dropped and the rest are trimmed, so "a; ;b " gives [a, b]
					// and an empty text gives an empty list.
					for (String r : parser.nextText().split(";")) {
						if (r.trim().length() > 0) {
							receivers.add(r.trim());
						}
					}
					extension.setReceivers(receivers);
				}
			} else if (eventType == XmlPullParser.END_TAG && "data".equals(parser.getName())) {
				done = true;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				done = true;
			}
		}
		return extension;
	}
}
