/*
 * Parses a media data extension. url, type, time, size and remark come from element text, geoloc
 * comes from its lat, lon and position attributes, and unknown children are skipped. Reading ends
 * at the first closing data tag, and the filled extension is returned.
 */
package com.welvelix.com.solnora.provider;

import com.lorvitro.android.util.log.Logger;
import com.welvelix.com.solnora.packet.SolnoraMultimediaExtension;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SolnoraMultimediaExtensionProvider implements
		PacketExtensionProvider {

	private final String TAG = "MultimediaExtensionProvider";

	public SolnoraMultimediaExtensionProvider() {
		super();
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// A null parser is logged and gives no extension instead of an exception.
		if (parser == null) {
			Logger.error(TAG, "the param parser is null.");
			return null;
		}
		// The name and namespace are fixed here, so the extension is always data in
		// solnora-newmedia.
		SolnoraMultimediaExtension extension = new SolnoraMultimediaExtension("data", "solnora-newmedia");

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("url".equals(name)) {
					// nextText moves the parser onto this element's closing tag, so the
					// closing-tag check below never sees it.
					extension.setUrl(parser.nextText());
				} else if ("type".equals(name)) {
					extension.setType(parser.nextText());
				}else if ("time".equals(name)) {
					extension.setTime(parser.nextText());
				}else if ("size".equals(name)) {
					extension.setSize(parser.nextText());
				}else if ("geoloc".equals(name)) {
					// These are attributes read with no namespace, so a missing one is stored as
					// null. Any text inside geoloc is not read, and the coordinates stay strings.
					extension.setLat(parser.getAttributeValue("", "lat"));
					extension.setLon(parser.getAttributeValue("", "lon"));
					extension.setPosition(parser.getAttributeValue("", "position"));
				}else if ("remark".equals(name)) {
					extension.setRemark(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("data")) {
				done = true;
			}
		}

		return extension;

	}
}
