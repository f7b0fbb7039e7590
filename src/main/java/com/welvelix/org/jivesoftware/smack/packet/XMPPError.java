/*
 * Holds a stanza's error and writes it as an error element with a code, an optional type, the
 * condition as an empty element and an optional text. toString gives a short form that
 * XMPPException uses as its message.
 */
package com.welvelix.org.jivesoftware.smack.packet;

import com.welvelix.org.jivesoftware.smack.util.StringUtils;

/**
 * The error child of a stanza: a legacy code, a type and a condition.
 */
public class XMPPError {

	/**
	 * code is always written, even when it is zero.
	 */
	private int code;
	private Type type;
	private String condition;
	private String message;

	public XMPPError(int code, Type type, String condition, String message) {
		this.code = code;
		this.type = type;
		this.condition = condition;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public Type getType() {
		return type;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<error code=\"").append(code).append("\"");
		if (type != null) {
			// The enum name is lower-cased, so CANCEL writes type="cancel".
			buf.append(" type=\"").append(type.name().toLowerCase()).append("\"");
		}
		buf.append(">");
		if (condition != null) {
			// The condition string becomes the element name, so "item-not-found" writes
			// <item-not-found xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/>.
			buf.append("<").append(condition)
					.append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
		}
		if (message != null) {
			buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
					.append(StringUtils.escapeForXML(message)).append("</text>");
		}
		buf.append("</error>");
		return buf.toString();
	}

	public String toString() {
		// For condition "conflict", code 409 and no message the result is "conflict(409)". A null
		// condition with code 500 gives "(500)".
		return (condition != null ? condition : "") + "(" + code + ")"
				+ (message != null ? " " + message : "");
	}

	public static enum Type {
		WAIT, CANCEL, MODIFY, AUTH, CONTINUE;

		public static Type fromString(String value) {
			if (value == null) {
				return null;
			}
			try {
				// Upper-casing makes the match case-insensitive, so "cancel" gives CANCEL. An
				// unknown name gives null instead of throwing.
				return valueOf(value.toUpperCase());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
