/*
 * Reads the stamp and from attributes of the current element into a DelayInfo without moving the
 * parser. parseStamp tries a pattern with milliseconds and then one without, both read in UTC, and
 * gives null for a missing or unmatched stamp.
 */
package com.welvelix.org.jivesoftware.smackx.provider;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;
import com.welvelix.org.jivesoftware.smack.provider.PacketExtensionProvider;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;delay xmlns="urn:xmpp:delay" stamp="..."/&gt;. The stamp may have milliseconds or
 * not; an unreadable stamp gives a null date.
 */
public class DelayInfoProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String stamp = parser.getAttributeValue("", "stamp");
		DelayInfo delay = new DelayInfo(parseStamp(stamp));
		delay.setFrom(parser.getAttributeValue("", "from"));
		return delay;
	}

	private static Date parseStamp(String stamp) {
		if (stamp == null) {
			return null;
		}
		// A stamp ending ":05.250Z" matches the first pattern; one ending ":05Z" fails the first
		// at the missing '.' and matches the second.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'" };
		for (int i = 0; i < patterns.length; i++) {
			// A fresh formatter per attempt means no SimpleDateFormat, which is not thread-safe,
			// is shared between calls.
			SimpleDateFormat format = new SimpleDateFormat(patterns[i], Locale.US);
			// 'Z' is a quoted literal, not a zone field, so without this line the stamp would be
			// read in the JVM's default zone.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(stamp);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
