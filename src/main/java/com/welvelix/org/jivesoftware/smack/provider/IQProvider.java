package com.welvelix.org.jivesoftware.smack.provider;

import com.welvelix.org.jivesoftware.smack.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of an IQ. It is called with the parser on the child's start tag and
 * must leave it on the child's end tag.
 */
public interface IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception;
}
