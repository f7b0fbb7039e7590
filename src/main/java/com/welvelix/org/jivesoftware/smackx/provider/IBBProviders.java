/*
 * Groups three parsers for in-band bytestream elements. Open and Close build IQs from attributes
 * of the current start tag, and Data builds a packet extension from the sid and seq attributes
 * plus the element's text.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.IBBExtensions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * In-Band Bytestreams providers; see IBBProviders.Open, IBBProviders.Close and IBBProviders.Data.
 * 
 */
public class IBBProviders {

	public static class Open implements IQProvider {

		/*
		 * <code>
		 * <open sid='mySID'
		 *       block-size='4096'/> 
		 * </code>
		 */
		@Override
		public IQ parseIQ(XmlPullParser parser) {
			// Integer.parseInt throws NumberFormatException when block-size is absent (null) or
			// not a number, for example when it is the text "abc". The parser itself is not
			// advanced.
			return new IBBExtensions.Open(parser.getAttributeValue("", "sid"),
											Integer.parseInt(parser.getAttributeValue("", "block-size")));
		}

	}

	public static class Close implements IQProvider {

		/*
		 * <code>
		 * <close sid='mySID'/>
		 * </code>
		 */
		@Override
		public IQ parseIQ(XmlPullParser parser) {
			// Only the sid attribute is read; the element has no other content to consume.
			return new IBBExtensions.Close(parser.getAttributeValue("", "sid"));
		}

	}

	/**
	 * Data Packet Extension provider
	 * 
	 */
	public static class Data implements PacketExtensionProvider {

		/*
		 * <code>
		 * <data sid='mySID'
		 *       seq='0'>
		 *    ...text payload...
		 * </data>
		 * </code>
		 */
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws IOException,
				XmlPullParserException {
			// Java evaluates the arguments from left to right, so both attributes are read while
			// the parser is still on the start tag. Only then does nextText move it to the end
			// tag. Long.parseLong fails on an absent or non-numeric seq.
			return new IBBExtensions.Data(parser.getAttributeValue("", "sid"),
											Long.parseLong(parser.getAttributeValue("", "seq")),
											parser.nextText());
		}

	}
}
