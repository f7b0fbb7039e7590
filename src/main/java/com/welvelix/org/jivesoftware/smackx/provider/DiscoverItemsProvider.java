/*
 * Parses an items query into DiscoverItems, adding one Item for each item element from its jid,
 * name, node, action and num attributes. The query's own node attribute is stored first, and
 * parsing stops at the closing query tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverItems;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The DiscoverItemsProvider parse DiscoverItems packets.
 * 
 */
public class DiscoverItemsProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		DiscoverItems discoverItems = new DiscoverItems();
		boolean done = false;
		String entityID = "";
		String name = "";
		String action = "";
		String node = "";
		String num = "";
		// This is read before advancing, while the parser is still positioned on the query start
		// tag.
		discoverItems.setNode(parser.getAttributeValue("", "node"));
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG
					&& "item".equals(parser.getName())) {
				// An absent attribute yields null from getAttributeValue, so those Item fields may
				// be null.
				entityID = parser.getAttributeValue("", "jid");
				name = parser.getAttributeValue("", "name");
				node = parser.getAttributeValue("", "node");
				action = parser.getAttributeValue("", "action");
				num = parser.getAttributeValue("", "num");
			} else if (eventType == XmlPullParser.END_TAG
					&& "item".equals(parser.getName())) {
				// The item is assembled at its end tag from the values buffered at its start tag.
				DiscoverItems.Item item = new DiscoverItems.Item(entityID);
				item.setName(name);
				item.setNode(node);
				item.setAction(action);
				item.setNum(num);
				discoverItems.addItem(item);
			}

			else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(parser.getName())) {
				done = true;
			}
		}
		return discoverItems;
	}
}
