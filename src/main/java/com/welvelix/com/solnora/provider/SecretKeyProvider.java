/*
 * Reads the text inside a secret element into a SecretKey and stops at the closing secret tag.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.SecretKey;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SecretKeyProvider implements IQProvider {

	public SecretKeyProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		SecretKey iqPacket = new SecretKey();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			// Each text event overwrites the one before, so only the last text run is kept,
			// whitespace included.
			if (eventType == XmlPullParser.TEXT) {
				iqPacket.setSecret(parser.getText());
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("secret")) {
				done = true;
			}
		}

		return iqPacket;

	}
}
