/*
 * Turns a reply into an MCode holding the text of its mcode element, reading events until a
 * closing tag named x.
 */
package com.welvelix.com.solnora.provider;

import com.lorvitro.android.util.log.Logger;
import com.welvelix.com.solnora.packet.MCode;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCodeProvider implements IQProvider {

	private final String TAG = "MCodeProvider";

	public MCodeProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// A null parser is logged and gives no packet instead of an exception.
		if (parser == null) {
			Logger.error(TAG, "the param parser is null.");
			return null;
		}
		MCode iqPacket = new MCode();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("mcode".equals(name)) {
					// If several mcode elements appear, the last one's text is kept.
					iqPacket.setMcode(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("x")) {
				// Parsing stops at the first closing x tag, at whatever depth it occurs.
				done = true;
			}
		}

		return iqPacket;

	}
}
