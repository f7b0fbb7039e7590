/*
 * Answers every group-name-set reply with an empty GroupNameSet.
 */
package com.welvelix.com.solnora.provider;

import com.welvelix.com.solnora.packet.GroupNameSet;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class GroupNameSetProvider implements IQProvider {

	public GroupNameSetProvider() {
		super();
		
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		// No parser events are consumed, so nothing in the reply body is read.
		return new GroupNameSet();
	}
}
