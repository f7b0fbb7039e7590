package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;
import com.welvelix.org.jivesoftware.smackx.packet.IBBExtensions$Close;

import org.xmlpull.v1.XmlPullParser;

public class IBBProviders$Close implements IQProvider {

		/*
		 * <code>
		 * <close sid='mySID'/>
		 * </code>
		 */
		@Override
		public IQ parseIQ(XmlPullParser parser) {
			// The sid comes from the <close> element itself; when it is absent, sid is null.
			return new IBBExtensions$Close(parser.getAttributeValue("", "sid"));
		}

	}
