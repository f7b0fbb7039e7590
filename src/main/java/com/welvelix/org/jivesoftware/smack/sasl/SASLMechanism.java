package com.welvelix.org.jivesoftware.smack.sasl;

import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.util.Base64;

/**
 * A SASL mechanism (urn:ietf:params:xml:ns:xmpp-sasl) and the stream elements of the exchange.
 * Two are used: PLAIN, with the sid as the user and an empty password, and this server's
 * SERVICETOKEN, whose initial response is the service token.
 */
public class SASLMechanism {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

	private String name;
	private byte[] initialResponse;

	private SASLMechanism(String name, byte[] initialResponse) {
		this.name = name;
		this.initialResponse = initialResponse;
	}

	/**
	 * PLAIN: authzid NUL authcid NUL password.
	 */
	public static SASLMechanism plain(String username, String password) {
		String text = "\0" + username + "\0" + (password == null ? "" : password);
		return new SASLMechanism("PLAIN", getBytes(text));
	}

	public static SASLMechanism serviceToken(String token) {
		return new SASLMechanism("SERVICETOKEN", getBytes(token == null ? "" : token));
	}

	private static byte[] getBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	public String getName() {
		return name;
	}

	public String getAuthXML() {
		String response = initialResponse.length == 0 ? "=" : Base64.encodeBytes(initialResponse);
		return "<auth mechanism=\"" + name + "\" xmlns=\"" + NAMESPACE + "\">" + response + "</auth>";
	}

	/**
	 * The server accepted the credentials; the stream restarts after it.
	 */
	public static class Success extends Packet {

		private String data;

		public Success(String data) {
			this.data = data;
		}

		public String toXML() {
			return "<success xmlns=\"" + NAMESPACE + "\">" + (data == null ? "" : data) + "</success>";
		}
	}

	/**
	 * The server refused the credentials. The condition is e.g. "not-authorized", or
	 * "invalid-servicetoken" when a service token is no longer valid.
	 */
	public static class Failure extends Packet {

		private String condition;

		public Failure(String condition) {
			this.condition = condition;
		}

		public String getCondition() {
			return condition;
		}

		public String toXML() {
			return "<failure xmlns=\"" + NAMESPACE + "\">"
					+ (condition == null ? "" : "<" + condition + "/>") + "</failure>";
		}
	}
}
