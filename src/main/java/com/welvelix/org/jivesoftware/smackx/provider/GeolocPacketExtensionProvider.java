/*
 * Parses a data element into a GeolocPacketExtension holding one Item per item element, built from
 * the text of its lat, lon, position and cid children. Child texts are kept in local variables and
 * turned into an Item when the item end tag arrives. registerPEPParserExtension stores providers
 * in a map keyed by node name.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.GeolocPacketExtension;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeolocPacketExtensionProvider implements PacketExtensionProvider {
	private Map nodeParsers = new HashMap();

	public GeolocPacketExtensionProvider() {
		super();
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		boolean done = false;
		String lat = null;
		String lon = null;
		String position = null;
		String cid = null;
		// The element name and namespace of the result are fixed here rather than taken from the
		// parsed element.
		GeolocPacketExtension geoloc = new GeolocPacketExtension("data",
				"solnora-geoloc");
		while (!done) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("data")) {
				}
			}

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {

				} else if (parser.getName().equals("lat")) {
					// nextText consumes the child's text and leaves the parser on its end tag. The
					// next pass's next() moves past that tag.
					lat = parser.nextText();
				} else if (parser.getName().equals("lon")) {
					lon = parser.nextText();
				} else if (parser.getName().equals("position")) {
					position = parser.nextText();
				} else if (parser.getName().equals("cid")) {
					cid = parser.nextText();
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					// The locals are not reset between items, so a child missing from one item
					// keeps the value from the previous item, or null for the first item.
					GeolocPacketExtension.Item geolocitem = new GeolocPacketExtension.Item(
							lat, lon, position, cid);
					geoloc.addGeolocItem(geolocitem);
				}
				// The data end tag finishes parsing.
				if (parser.getName().equals("data")) {
					done = true;
				}
			}
		}
		return geoloc;
	}

	public void registerPEPParserExtension(String node,
			PacketExtensionProvider provider) {
		nodeParsers.put(node, provider);
	}
}
