/*
 * Holds what every stanza shares and writes the common parts of its XML. Subclasses build their
 * own element around getAttributesXML and getExtensionsXML. Extensions and properties are guarded
 * by the packet's lock, while id, to, from and error are plain fields. Ids come from one
 * process-wide counter behind a random prefix.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every stanza: id, addresses, error, extensions and simple string properties.
 */
public abstract class Packet {

	/**
	 * The prefix is chosen once when the class loads, so ids differ between runs. With prefix
	 * abcde- the ids run abcde-0, abcde-1 and so on.
	 */
	private static String idPrefix = StringUtils.randomString(5) + "-";
	private static long idCounter = 0;

	private String packetID = null;
	private String to = null;
	private String from = null;
	private XMPPError error = null;
	private final List extensions = new ArrayList();
	private final Map properties = new HashMap();

	/**
	 * Static synchronized locks on the class, so two packets in one run never get the same counter
	 * value.
	 */
	private static synchronized String nextID() {
		return idPrefix + Long.toString(idCounter++);
	}

	public String getPacketID() {
		// An id is made on first use, so every sent packet has one.
		if (packetID == null) {
			packetID = nextID();
		}
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/**
	 * Returns a copy, so callers iterate without holding the packet's lock.
	 */
	public synchronized List getExtensions() {
		return new ArrayList(extensions);
	}

	public PacketExtension getExtension(String namespace) {
		return getExtension(null, namespace);
	}

	/**
	 * A null element name matches any element of the namespace.
	 */
	public synchronized PacketExtension getExtension(String elementName, String namespace) {
		// A null namespace matches nothing. Otherwise the first match in the order the extensions
		// were added wins.
		if (namespace == null) {
			return null;
		}
		for (int i = 0; i < extensions.size(); i++) {
			PacketExtension ext = (PacketExtension) extensions.get(i);
			if (namespace.equals(ext.getNamespace())
					&& (elementName == null || elementName.equals(ext.getElementName()))) {
				return ext;
			}
		}
		return null;
	}

	public synchronized void addExtension(PacketExtension extension) {
		// A null extension is ignored. The same extension added twice is kept twice and written
		// twice.
		if (extension != null) {
			extensions.add(extension);
		}
	}

	public synchronized Object getProperty(String name) {
		return properties.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Writes id, to and from attributes (with a leading space each).
	 */
	protected String getAttributesXML() {
		StringBuilder buf = new StringBuilder();
		// getPacketID creates an id if none is set, so writing a packet fixes its id from then on.
		buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
		if (to != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
		}
		if (from != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
		}
		return buf.toString();
	}

	protected synchronized String getExtensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < extensions.size(); i++) {
			buf.append(((PacketExtension) extensions.get(i)).toXML());
		}
		// The properties block is written only when a property is set. Each value goes through
		// String.valueOf and is labelled string whatever its Java type, so an Integer 5 is written
		// as "5". HashMap iteration gives no fixed order.
		if (!properties.isEmpty()) {
			buf.append("<properties xmlns=\"").append(PROPERTIES_NAMESPACE).append("\">");
			for (Object key : properties.keySet()) {
				buf.append("<property><name>").append(StringUtils.escapeForXML((String) key))
						.append("</name><value type=\"string\">")
						.append(StringUtils.escapeForXML(String.valueOf(properties.get(key))))
						.append("</value></property>");
			}
			buf.append("</properties>");
		}
		return buf.toString();
	}

	public static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";

	public abstract String toXML();
}
