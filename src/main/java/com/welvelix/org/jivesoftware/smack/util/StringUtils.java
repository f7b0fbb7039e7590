package com.welvelix.org.jivesoftware.smack.util;

import java.util.Random;

/**
 * String helpers for building stanzas and reading jids.
 */
public class StringUtils {

	private static final char[] CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private static final Random random = new Random();

	/**
	 * Escapes &lt; &gt; &amp; &quot; and ' for element text and attribute values. Null gives null.
	 */
	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(string.length() + 16);
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * The node part of a jid: "alice" for "alice@host/res", "" when the jid has no "@".
	 */
	public static String parseName(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		return at <= 0 ? "" : jid.substring(0, at);
	}

	/**
	 * The jid without its resource.
	 */
	public static String parseBareAddress(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}
		char[] buf = new char[length];
		synchronized (random) {
			for (int i = 0; i < length; i++) {
				buf[i] = CHARS[random.nextInt(CHARS.length)];
			}
		}
		return new String(buf);
	}
}
