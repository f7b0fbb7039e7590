/*
 * Reads one header element into a Header built from its name attribute and the text directly
 * inside it, then advances until an end tag is reached.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.Header;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a single Header: its name attribute and its text value.
 *
 */
public class HeaderProvider implements PacketExtensionProvider
{
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// A null namespace makes XmlPullParser match the attribute by name without checking its
		// namespace.
		String nameAtt = parser.getAttributeValue(null, "name");
		parser.next();
		String value = null;
		// For an empty element such as a header with no text, the event after the start tag is
		// already END_TAG, so the value stays null.
		if(parser.getEventType() == XmlPullParser.TEXT) {
                        value = parser.getText();
                }
		
		// The loop stops at the first end tag. For a text-only header this is the header's own end
		// tag.
		while (parser.getEventType() != XmlPullParser.END_TAG){
			parser.next();
		}

		return new Header(nameAtt, value);
	}

}
