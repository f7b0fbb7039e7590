package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.IBBExtensions$Data;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
	 * Data Packet Extension provider
	 * 
	 */
	public class IBBProviders$Data implements PacketExtensionProvider {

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
			// The sid and seq arguments are evaluated before nextText, which moves off the start
			// tag. An absent or non-numeric seq makes parseLong throw.
			return new IBBExtensions$Data(parser.getAttributeValue("", "sid"),
											Long.parseLong(parser.getAttributeValue("", "seq")),
											parser.nextText());
		}

	}
