/*
 * Drives login over an XMPPConnection: it writes the SASL auth element and waits on a lock until
 * the reader reports success or failure through authenticated(). It then restarts the stream,
 * waits for the new features, binds the resource and opens a session if one is offered. The reader
 * thread and the login thread share saslDone and failureCondition under the lock, and init clears
 * them on each connect and shutdown.
 */
package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.filter.PacketIDFilter;
import com.welvelix.org.jivesoftware.smack.packet.Bind;
import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Session;
import com.welvelix.org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Logs the connection in: SASL (PLAIN with the sid, or SERVICETOKEN with the service token),
 * then the stream restart, resource binding and the session. The Bind and Session answers also
 * reach the packet listeners.
 */
public class SASLAuthentication {

	private final Connection connection;
	private final Object lock = new Object();
	/**
	 * saslDone and failureCondition are read and written only under lock; authenticated is set
	 * only when the whole login has finished.
	 */
	private boolean saslDone = false;
	private String failureCondition = null;
	private boolean authenticated = false;

	SASLAuthentication(Connection connection) {
		this.connection = connection;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	void init() {
		synchronized (lock) {
			saslDone = false;
			failureCondition = null;
			authenticated = false;
		}
	}

	/**
	 * Called by the reader with null on success, or with the failure condition.
	 */
	void authenticated(String condition) {
		synchronized (lock) {
			saslDone = true;
			// A null condition means success, so the reader must pass a non-null text for any
			// failure.
			failureCondition = condition;
			lock.notifyAll();
		}
	}

	/**
	 * PLAIN login; this server takes the sid as the user with an empty password.
	 */
	public String authenticate(String username, String password, String resource) throws XMPPException {
		return authenticate(SASLMechanism.plain(username, password), resource);
	}

	/**
	 * Login with a named mechanism: "SERVICETOKEN" sends the token; "PLAIN" uses it as the user.
	 */
	public String authenticate(String mechanism, String token, String password, String resource)
			throws XMPPException {
		if ("SERVICETOKEN".equals(mechanism)) {
			return authenticate(SASLMechanism.serviceToken(token), resource);
		} else if ("PLAIN".equals(mechanism)) {
			return authenticate(SASLMechanism.plain(token, password), resource);
		}
		throw new XMPPException("SASL mechanism " + mechanism + " is not supported.");
	}

	private String authenticate(SASLMechanism mechanism, String resource) throws XMPPException {
		if (!(connection instanceof XMPPConnection) || !connection.isConnected()) {
			throw new XMPPException("Not connected to server.");
		}
		XMPPConnection xmppConnection = (XMPPConnection) connection;
		// A login that is already done just returns the bound jid without a new exchange.
		if (authenticated) {
			return xmppConnection.getUser();
		}
		// Only mechanisms listed in the last stream features can be used.
		if (!xmppConnection.getMechanisms().contains(mechanism.getName())) {
			throw new XMPPException("SASL mechanism " + mechanism.getName() + " is not offered by the server.");
		}
		long timeout = connection.getConfiguration().getConnectTimeout();
		synchronized (lock) {
			// Cleared before the auth is written, so a signal left from an earlier attempt cannot
			// end this wait.
			saslDone = false;
			failureCondition = null;
		}
		// Features are cleared before the auth is sent, so waitForFeatures below returns only on
		// the features of the restarted stream.
		xmppConnection.resetFeatures();
		xmppConnection.writeRaw(mechanism.getAuthXML());
		synchronized (lock) {
			long end = System.currentTimeMillis() + timeout;
			// Waits against a fixed deadline: with 15000 ms and a wake-up after 4000, the next
			// wait is about 11000.
			while (!saslDone) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new XMPPException("SASL authentication failed: no response from the server.");
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new XMPPException("SASL authentication interrupted.");
				}
			}
			if (failureCondition != null) {
				throw new XMPPException("SASL authentication " + mechanism.getName() + " failed: "
						+ failureCondition);
			}
		}
		xmppConnection.openStream();
		if (!xmppConnection.waitForFeatures()) {
			throw new XMPPException("No stream features after SASL authentication.");
		}

		Bind bind = new Bind();
		bind.setResource(resource);
		IQ bindResult = sendAndWait(bind, timeout);
		// Binding counts only if the answer is a Bind that carries a jid.
		if (!(bindResult instanceof Bind) || ((Bind) bindResult).getJid() == null) {
			throw new XMPPException("Resource binding failed.");
		}
		String jid = ((Bind) bindResult).getJid();
		if (xmppConnection.isSessionOffered()) {
			sendAndWait(new Session(), timeout);
		}
		xmppConnection.setUser(jid);
		// Set last, so a failure at any earlier step leaves a later call to run the whole exchange
		// again.
		authenticated = true;
		return jid;
	}

	private IQ sendAndWait(IQ request, long timeout) throws XMPPException {
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		Packet response = collector.nextResult(timeout);
		collector.cancel();
		// A timeout gives null, which also fails this test.
		if (!(response instanceof IQ)) {
			throw new XMPPException("No response from the server.");
		}
		IQ iq = (IQ) response;
		if (iq.getType() == IQ.Type.ERROR) {
			throw iq.getError() != null ? new XMPPException(iq.getError()) : new XMPPException("Error answer.");
		}
		return iq;
	}
}
