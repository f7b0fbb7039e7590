/*
 * Turns an info query into a DiscoverInfo, reading the query's node attribute, the identity
 * elements, the feature names, and any other child element, which becomes a packet extension
 * parsed by PacketParserUtils. Identity and feature attributes are buffered in local variables
 * when the start tag is seen. They are committed when the end tag is seen, so those locals carry
 * state between the two events. The loop ends at the closing query tag.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smack.util.PacketParserUtils;
import com.welvelix.org.jivesoftware.smackx.packet.DiscoverInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The DiscoverInfoProvider parse DiscoverInfo packets.
 */
public class DiscoverInfoProvider implements IQProvider {

	public DiscoverInfoProvider() {
		super();
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws IOException,
			XmlPullParserException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, ParseException,
			ParserConfigurationException, SAXException {

		DiscoverInfo discoverInfo = new DiscoverInfo();
		boolean done = false;
		String category = "";
		String name = "";
		String typestr = "";
		String var = "";
		// This is read before the loop because the parser still sits on the query start tag; after
		// next() the attribute would belong to another element.
		discoverInfo.setNode(parser.getAttributeValue("", "node"));

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("identity")) {
					category = parser.getAttributeValue("", "category");
					name = parser.getAttributeValue("", "name");
					typestr = parser.getAttributeValue("", "type");
				} else if (parser.getName().equals("feature")) {
					var = parser.getAttributeValue("", "var");
				} else {
					// An unrecognised child is handed on by name and namespace, and whatever
					// PacketParserUtils returns for it is attached as an extension.
					String nodeName = parser.getName();
					String namespace = parser.getNamespace();
					PacketExtension packetExtension = PacketParserUtils
							.parsePacketExtension(nodeName, namespace, parser);
					discoverInfo.addExtension(packetExtension);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("identity")) {
					// The identity uses the values buffered by the latest identity start tag. The
					// type is set afterwards because the constructor takes only the category and
					// the name.
					DiscoverInfo.Identity identity = new DiscoverInfo.Identity(category, name);
					identity.setType(typestr);
					discoverInfo.addIdentity(identity);
				} else if (parser.getName().equals("feature")) {
					// var holds the attribute read at the latest feature start tag.
					discoverInfo.addFeature(var);
				} else if (parser.getName().equals("query")) {
					// The query end tag ends parsing, and the built DiscoverInfo is returned.
					done = true;
				}
			}
		}
		return discoverInfo;
	}
}
