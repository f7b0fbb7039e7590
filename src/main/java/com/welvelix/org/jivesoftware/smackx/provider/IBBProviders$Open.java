package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smackx.packet.IBBExtensions$Open;

import org.xmlpull.v1.XmlPullParser;

public class IBBProviders$Open implements IQProvider {

		/*
		 * <code>
		 * <open sid='mySID'
		 *       block-size='4096'/> 
		 * </code>
		 */
		@Override
		public IQ parseIQ(XmlPullParser parser) {
			// An absent or non-numeric block-size makes parseInt throw NumberFormatException; the
			// value is not range-checked here.
			return new IBBExtensions$Open(parser.getAttributeValue("", "sid"),
											Integer.parseInt(parser.getAttributeValue("", "block-size")));
		}

	}
