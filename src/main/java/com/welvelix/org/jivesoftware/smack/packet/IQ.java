/*
 * Writes an iq stanza. It starts with Packet's id, to and from attributes and a type attribute,
 * then adds the subclass's child element and finally any error. Subclasses supply only
 * getChildElementXML and set a non-GET type in their constructor when they need one.
 */
package com.welvelix.org.jivesoftware.smack.packet;

/**
 * An info/query stanza. Subclasses give the child element; the type defaults to GET.
 */
public abstract class IQ extends Packet {

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Null falls back to GET, so the field is never null and toXML always has a type to write.
		this.type = type == null ? Type.GET : type;
	}

	public abstract String getChildElementXML();

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq").append(getAttributesXML());
		buf.append(" type=\"").append(type).append("\">");
		// A subclass may return null here, and the iq then holds only its error, if any.
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append("</iq>");
		return buf.toString();
	}

	public static enum Type {
		GET("get"), SET("set"), RESULT("result"), ERROR("error");

		private final String value;

		Type(String value) {
			this.value = value;
		}

		public static Type fromString(String value) {
			for (Type t : values()) {
				if (t.value.equalsIgnoreCase(value)) {
					return t;
				}
			}
			// An unknown or null string gives null here. Message and Presence instead fall back to
			// a default type.
			return null;
		}

		public String toString() {
			return value;
		}
	}
}
