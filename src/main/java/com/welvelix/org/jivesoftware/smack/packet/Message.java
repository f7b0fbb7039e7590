/*
 * Writes a message stanza. It has Packet's id, to and from attributes, a type only when that is
 * not normal, and the escaped body if set. An error is written only on an error message, and
 * Packet's extensions and properties come last.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * A message stanza with a type, an optional body and extensions.
 */
public class Message extends Packet {

	private Type type = Type.normal;
	private String body = null;

	public Message() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.normal : type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message").append(getAttributesXML());
		// normal is left implicit, so a default Message writes no type attribute.
		if (type != Type.normal) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (body != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		// An error set on a message whose type is not error is kept on the object but not written.
		if (type == Type.error && getError() != null) {
			buf.append(getError().toXML());
		}
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}

	public static enum Type {
		normal, chat, groupchat, headline, error;

		public static Type fromString(String name) {
			for (Type t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			// Matching is case-sensitive and unknown or null names fall back to normal, so "Chat"
			// gives normal.
			return normal;
		}
	}
}
