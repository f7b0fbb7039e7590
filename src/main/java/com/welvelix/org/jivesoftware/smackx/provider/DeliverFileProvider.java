/*
 * Parses a query IQ into a DeliverFile by taking the text of a sendid child as the send id and
 * adding one receiver entry per item element, built from that item's uid and id attributes.
 * Parsing stops at the closing query tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.DeliverFile;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeliverFileProvider implements IQProvider {
	public DeliverFileProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		DeliverFile deliverFile = new DeliverFile();
		boolean done = false;
		DeliverFile.ReceiverItem receiveritem = null;
		String uid = "";
		String id = "";
		while (!done) {
			// This check runs on the event left over from the previous pass, so a sendid start tag
			// reached by next() is read one pass later. nextText then leaves the parser on
			// sendid's end tag, which the following next() steps past.
			if ((parser.getEventType() == XmlPullParser.START_TAG)
					&& (parser.getName().equals("sendid"))) {
				deliverFile.setSendid(parser.nextText());
			}
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					uid = parser.getAttributeValue("", "uid");
					id = parser.getAttributeValue("", "id");
					// The entry is built from the start tag's attributes and is added only when
					// the matching item end tag arrives.
					receiveritem = new DeliverFile.ReceiverItem(uid, id);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					deliverFile.addReceiverItem(receiveritem);
				}
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return deliverFile;
	}
}
