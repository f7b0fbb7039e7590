/*
 * Builds the delay element for a stanza from an optional timestamp and an optional sender, turning
 * the timestamp into UTC text through newFormat.
 */
package com.welvelix.org.jivesoftware.smackx.packet;

import com.welvelix.org.jivesoftware.smack.packet.PacketExtension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Delayed delivery (urn:xmpp:delay): the time the server first stored the stanza.
 */
public class DelayInfo implements PacketExtension {

	public static final String NAMESPACE = "urn:xmpp:delay";

	private Date stamp;
	private String from = null;

	public DelayInfo(Date stamp) {
		this.stamp = stamp;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getElementName() {
		return "delay";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * XEP-0082 date-time in UTC, e.g. 2026-12-16T11:30:00.000Z.
	 */
	public static SimpleDateFormat newFormat() {
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state and
		// cannot be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The Z in the pattern is a literal, so it is right only because the zone is forced to
		// UTC; new Date(0) formats as 1970-01-01T00:00:00.000Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<delay xmlns=\"").append(NAMESPACE).append("\"");
		// Each attribute is left out when its field is null, so new DelayInfo(null) with no sender
		// gives just the delay element and its namespace.
		if (stamp != null) {
			buf.append(" stamp=\"").append(newFormat().format(stamp)).append("\"");
		}
		if (from != null) {
			buf.append(" from=\"").append(from).append("\"");
		}
		buf.append("/>");
		return buf.toString();
	}
}
