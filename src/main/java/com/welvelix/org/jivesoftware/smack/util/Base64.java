/*
 * Encodes each three bytes as four characters and decodes each four characters back into three
 * bytes, padding a short final group with '=' on output.
 */
package com.welvelix.org.jivesoftware.smack.util;

import java.io.ByteArrayOutputStream;

/**
 * Standard base64 (RFC 4648 alphabet, with padding) for SASL payloads and the app's own encoded
 * values.
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		// The output length is exact: 5 bytes give (5+2)/3*4 = 8 characters.
		StringBuilder buf = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int b0 = source[i] & 0xff;
			int b1 = i + 1 < source.length ? source[i + 1] & 0xff : 0;
			int b2 = i + 2 < source.length ? source[i + 2] & 0xff : 0;
			buf.append(ALPHABET[b0 >> 2]);
			buf.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			// Missing bytes count as zero and their characters become '='; for example "Ma" (0x4D
			// 0x61) encodes to "TWE=".
			buf.append(i + 1 < source.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			buf.append(i + 2 < source.length ? ALPHABET[b2 & 0x3f] : '=');
		}
		return buf.toString();
	}

	/**
	 * Decodes base64 text; characters outside the alphabet (line breaks, padding) are skipped.
	 * The URL-safe '-' and '_' are read as '+' and '/'.
	 */
	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = valueOf(s.charAt(i));
			if (v < 0) {
				continue;
			}
			// Each accepted character adds six bits; after four characters, bits holds 24 bits
			// that yield three bytes.
			bits = (bits << 6) | v;
			count++;
			if (count == 4) {
				out.write(bits >> 16);
				out.write((bits >> 8) & 0xff);
				out.write(bits & 0xff);
				bits = 0;
				count = 0;
			}
		}
		// For leftovers, 2 characters carry 12 bits and give one byte, while 3 characters carry 18
		// bits and give two, so "TWE" decodes back to 0x4D 0x61. A lone character's 6 bits are
		// dropped.
		if (count == 2) {
			out.write(bits >> 4);
		} else if (count == 3) {
			out.write(bits >> 10);
			out.write((bits >> 2) & 0xff);
		}
		return out.toByteArray();
	}

	private static int valueOf(char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}
		if (c >= '0' && c <= '9') {
			return c - '0' + 52;
		}
		if (c == '+' || c == '-') {
			return 62;
		}
		if (c == '/' || c == '_') {
			return 63;
		}
		return -1;
	}
}
