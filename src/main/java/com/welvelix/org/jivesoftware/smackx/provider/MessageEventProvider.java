/*
 * Reads an x element into a MessageEvent. The text of an id child becomes the packet ID, and each
 * composing, sent, delivered, displayed or offline child sets its matching flag to true. Flags
 * whose children are absent keep MessageEvent's initial values. The loop stops at an end tag named
 * x.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.MessageEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The MessageEventProvider parses message events packets.
 * 
 */
public class MessageEventProvider implements PacketExtensionProvider {
	
	public MessageEventProvider() {
		super();
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		boolean done = false;

		MessageEvent messageEvent = new MessageEvent();

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					// nextText leaves the parser on id's end tag, so the later name checks in this
					// pass compare against "id" and do not match.
					messageEvent.setPacketID(parser.nextText());
				}
				if (parser.getName().equals("composing")) {
					// Only the presence of a flag element matters; its content is not read.
					messageEvent.setComposing(true);
				}

				if (parser.getName().equals("sent")) {
					messageEvent.setSent(true);
				}

				if (parser.getName().equals("delivered")) {
					messageEvent.setDelivered(true);
				}

				if (parser.getName().equals("displayed")) {
					messageEvent.setDisplayed(true);
				}

				if (parser.getName().equals("offline")) {
					messageEvent.setOffline(true);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Any end tag named x stops parsing, including one on a nested element.
				if (parser.getName().equals("x")) {
					done = true;
				}
			}
		}
		return messageEvent;
	}
}
