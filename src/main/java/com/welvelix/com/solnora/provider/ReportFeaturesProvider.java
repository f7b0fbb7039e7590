/*
 * Registered as an IQ provider, but it gives no packet for a report-features reply.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class ReportFeaturesProvider implements IQProvider {

	public ReportFeaturesProvider() {
		super();
		
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		// The parser is left where it was and no events are consumed.
		return null;
	}
}
