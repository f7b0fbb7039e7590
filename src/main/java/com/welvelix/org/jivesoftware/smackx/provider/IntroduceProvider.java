/*
 * Parses a recommend element into an Introduce, adding one Item per item element built from its
 * jid, name, status, ct, py and apy attributes. Each Item is created at its start tag and added at
 * its end tag, and parsing stops at the closing recommend tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Introduce;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IntroduceProvider implements IQProvider {
	public IntroduceProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		Introduce introduce = new Introduce();
		String jid = "";
		String name = "";
		String status = "";
		String ct = "";
		String py = "";
		String apy = "";
		Introduce.Item rosteritem = null;
		boolean done = false;

		while (!done) {
			if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& (parser.getName().equals("recommend"))) {
			}
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					jid = parser.getAttributeValue("", "jid");
					name = parser.getAttributeValue("", "name");
					status = parser.getAttributeValue("", "status");
					ct = parser.getAttributeValue("", "ct");
					py = parser.getAttributeValue("", "py");
					apy = parser.getAttributeValue("", "apy");
					// The attributes are passed through unchanged; any that are absent arrive as
					// null.
					rosteritem = new Introduce.Item(jid, name, status, ct, py,
							apy);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					// This adds the item built at the latest item start tag.
					introduce.addRosterItem(rosteritem);
				}
				// A recommend end tag ends the loop and returns the collected items.
				if (parser.getName().equals("recommend")) {
					done = true;
				}
			}
		}
		return introduce;
	}
}
