/*
 * Parses a query IQ into GroupChatInfo, building one Item per item element from its jid, name and
 * num attributes and adding it at the item's end tag. Parsing ends at the closing query tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.GroupChatInfo;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupChatInfoProvider implements IQProvider {
	public GroupChatInfoProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		GroupChatInfo groupChatInfo = new GroupChatInfo();
		boolean done = false;

		String jid = "";
		String name = "";
		String num = "";
		GroupChatInfo.Item groupitem = null;
		while (!done) {
			if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& (parser.getName().equals("query"))) {
			}
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					jid = parser.getAttributeValue("", "jid");
					name = parser.getAttributeValue("", "name");
					num = parser.getAttributeValue("", "num");
					// The item is created at the start tag; groupitem carries it until the item
					// end tag adds it.
					groupitem = new GroupChatInfo.Item(jid, name, num);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					groupChatInfo.addGroupItem(groupitem);
				}
				// This is an independent check, so a query end tag ends the loop whatever else was
				// handled.
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return groupChatInfo;
	}
}
