/*
 * Writes a presence stanza. It has Packet's attributes, a type only when that is not available, an
 * optional rts attribute and an optional priority. An error is written only on an error presence,
 * followed by Packet's extensions and properties.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * A presence stanza. Besides the usual types this server knows "probe", and an rts attribute that
 * carries the push channel id.
 */
public class Presence extends Packet {

	private Type type;
	/**
	 * Integer.MIN_VALUE means no priority, so setPriority(Integer.MIN_VALUE) also removes the
	 * priority element.
	 */
	private int priority = Integer.MIN_VALUE;
	private String rts = null;

	public Presence(Type type) {
		setType(type);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Null becomes available, so the constructor and setter never leave the type null.
		this.type = type == null ? Type.available : type;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setRts(String rts) {
		this.rts = rts;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence").append(getAttributesXML());
		// available is left implicit, so a default presence has no type attribute.
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		if (rts != null) {
			buf.append(" rts=\"").append(StringUtils.escapeForXML(rts)).append("\"");
		}
		buf.append(">");
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (type == Type.error && getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		buf.append("</presence>");
		return buf.toString();
	}

	public static enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error, probe;

		public static Type fromString(String name) {
			for (Type t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			// Matching is case-sensitive and unknown or null names fall back to available.
			return available;
		}
	}
}
