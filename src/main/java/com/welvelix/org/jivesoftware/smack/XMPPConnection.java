/*
 * Runs one XMPP client stream at a time over a TCP socket, held in a StreamIO. Its reader thread
 * parses stanzas and stream features, and its writer thread drains a text queue. connect()
 * installs a new StreamIO and waits until features arrive; SASLAuthentication then uses writeRaw,
 * openStream, resetFeatures and waitForFeatures to log in. Every close goes through shutdown,
 * which detaches the current StreamIO first, so errors or late events from an old StreamIO are
 * recognised by comparing it with io and are ignored.
 */
package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.packet.IQ;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.XMPPError;
import com.welvelix.org.jivesoftware.smack.sasl.SASLMechanism;
import com.welvelix.org.jivesoftware.smack.util.PacketParserUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A client-to-server XMPP connection over a plain TCP socket. connect() opens the socket and the
 * stream and waits for the stream features; a reader thread parses what arrives and hands it to
 * collectors and listeners, a writer thread sends. The same instance can connect again after
 * disconnect() or doWithDisConn().
 */
public class XMPPConnection extends Connection {

	/**
	 * connected turns true only after the first features arrive, and sendPacket writes only while
	 * it is true.
	 */
	private volatile boolean connected = false;
	private String connectionID = null;
	private String user = null;
	/**
	 * The current stream, or null when closed; it is compared by identity to tell events of a
	 * replaced stream from those of the current one.
	 */
	private volatile StreamIO io = null;

	/**
	 * Guards the features fields below; the reader fills them, and login threads wait on this
	 * lock.
	 */
	private final Object featuresLock = new Object();
	private boolean featuresReceived = false;
	private List mechanisms = new ArrayList();
	private boolean bindOffered = false;
	private boolean sessionOffered = false;

	public XMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return saslAuthentication.isAuthenticated();
	}

	public String getUser() {
		return user;
	}

	void setUser(String user) {
		this.user = user;
	}

	public void connect() throws XMPPException {
		// Any earlier stream is closed first, so the same instance can be reused.
		shutdown();
		Socket socket = new Socket();
		StreamIO streamIO;
		try {
			socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getConnectTimeout());
			streamIO = new StreamIO(socket);
		} catch (IOException e) {
			// The socket is closed when the connect or the stream setup fails.
			try {
				socket.close();
			} catch (IOException ignored) {
				// nothing more to close
			}
			throw new XMPPException("Can't connect to " + config.getHost() + ":" + config.getPort(), e);
		}
		synchronized (this) {
			io = streamIO;
			// State is reset before the threads start, so features that the new reader parses
			// cannot be wiped out afterwards.
			saslAuthentication.init();
			resetFeatures();
			streamIO.start();
			// Written straight to the queue, because sendPacket drops everything until connected
			// is true.
			openStream();
		}
		if (!waitForFeatures()) {
			shutdown();
			throw new XMPPException("Connection failed. No response from server.");
		}
		synchronized (this) {
			// a disconnect while the stream was opening wins
			if (io != streamIO) {
				throw new XMPPException("Connection closed while connecting.");
			}
			connected = true;
		}
	}

	/**
	 * Sends the packet if connected; otherwise it is dropped.
	 */
	public void sendPacket(Packet packet) {
		if (packet == null) {
			throw new NullPointerException("Packet is null.");
		}
		// io is read once, so a shutdown on another thread cannot null it between the test and the
		// write.
		StreamIO streamIO = io;
		if (connected && streamIO != null) {
			streamIO.write(packet.toXML());
		}
	}

	/**
	 * Closes the stream and the socket. A non-null presence (normally unavailable) is sent first.
	 * Listeners stay registered and are told connectionClosed.
	 */
	public void disconnect(Presence unavailablePresence) {
		// Nothing happens when there is neither a connection nor a stream, so a second call sends
		// no presence and no second connectionClosed.
		if (!connected && io == null) {
			return;
		}
		if (unavailablePresence != null) {
			// Queued before the stream end that shutdown queues, so it goes out first.
			sendPacket(unavailablePresence);
		}
		shutdown();
		List listeners = getConnectionListenersCopy();
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).connectionClosed();
		}
	}

	/**
	 * Drops the link after the network went away, without telling the connection listeners; the
	 * packet and connection listeners stay, so connect() can be called again on this instance.
	 */
	public void doWithDisConn() {
		shutdown();
	}

	private void shutdown() {
		StreamIO streamIO;
		synchronized (this) {
			// The stream is detached under the lock but closed outside it. close may wait up to
			// 1000 ms for the writer, and a failing writer calls connectionClosedOnError, which
			// needs this lock.
			streamIO = io;
			io = null;
			connected = false;
			saslAuthentication.init();
		}
		if (streamIO != null) {
			streamIO.close();
		}
	}

	private void connectionClosedOnError(StreamIO streamIO, Exception e) {
		synchronized (this) {
			// Errors from a stream that was already replaced or shut down are dropped, so an old
			// reader cannot close a newer link.
			if (io != streamIO) {
				return;
			}
		}
		shutdown();
		List listeners = getConnectionListenersCopy();
		for (int i = 0; i < listeners.size(); i++) {
			((ConnectionListener) listeners.get(i)).connectionClosedOnError(e);
		}
	}

	/**
	 * Opens (or, after SASL success, reopens) the stream to the service.
	 */
	void openStream() {
		StreamIO streamIO = io;
		if (streamIO != null) {
			streamIO.write("<?xml version='1.0'?><stream:stream to=\"" + config.getServiceName()
					+ "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
		}
	}

	void writeRaw(String text) {
		StreamIO streamIO = io;
		if (streamIO != null) {
			streamIO.write(text);
		}
	}

	void resetFeatures() {
		synchronized (featuresLock) {
			featuresReceived = false;
			mechanisms = new ArrayList();
			bindOffered = false;
			sessionOffered = false;
		}
	}

	boolean waitForFeatures() {
		// Sleeps at most 200 ms at a time so a shutdown (io null) is noticed; it returns false on
		// timeout, shutdown or interrupt.
		long end = System.currentTimeMillis() + config.getConnectTimeout();
		synchronized (featuresLock) {
			while (!featuresReceived) {
				long left = end - System.currentTimeMillis();
				if (left <= 0 || io == null) {
					return false;
				}
				try {
					featuresLock.wait(Math.min(left, 200));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
	}

	List getMechanisms() {
		synchronized (featuresLock) {
			// Returns a copy, so callers may iterate while the reader replaces the list.
			return new ArrayList(mechanisms);
		}
	}

	boolean isSessionOffered() {
		synchronized (featuresLock) {
			return sessionOffered;
		}
	}

	private void parseFeatures(XmlPullParser parser) throws Exception {
		List found = new ArrayList();
		boolean bind = false;
		boolean session = false;
		// Depth of the features element; the loop ends at its matching end tag.
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("mechanism".equals(name)) {
					found.add(parser.nextText().trim());
				} else if ("bind".equals(name)) {
					bind = true;
				} else if ("session".equals(name)) {
					session = true;
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		// All features are published together and waiters are woken, so no waiter sees a partial
		// set.
		synchronized (featuresLock) {
			mechanisms = found;
			bindOffered = bind;
			sessionOffered = session;
			featuresReceived = true;
			featuresLock.notifyAll();
		}
	}

	private static XmlPullParser newParser(Reader reader) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// The parser is namespace-aware, so getName gives local names: stream:features arrives as
		// features.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(reader);
		return parser;
	}

	/**
	 * Reads one stream until it ends or fails.
	 */
	private void readStream(StreamIO streamIO) throws Exception {
		XmlPullParser parser = newParser(streamIO.reader);
		int eventType = parser.getEventType();
		while (!streamIO.closed) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				int depth = parser.getDepth();
				// Depth 1 is the stream element; depth 2 holds stanzas and stream-level elements.
				if (depth == 1 && "stream".equals(name)) {
					connectionID = parser.getAttributeValue("", "id");
				} else if (depth == 2) {
					if ("message".equals(name)) {
						processPacket(PacketParserUtils.parseMessage(parser));
					} else if ("presence".equals(name)) {
						processPacket(PacketParserUtils.parsePresence(parser));
					} else if ("iq".equals(name)) {
						processIQ(PacketParserUtils.parseIQ(parser));
					} else if ("features".equals(name)) {
						parseFeatures(parser);
					} else if ("success".equals(name)) {
						PacketParserUtils.skip(parser);
						// The server restarts the stream after success: read it with a fresh parser.
						parser = newParser(streamIO.reader);
						// The parser is replaced before the waiting login is woken, so the
						// restarted stream that the login opens is read by the new parser.
						saslAuthentication.authenticated(null);
						processPacket(new SASLMechanism.Success(null));
					} else if ("failure".equals(name)) {
						SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(parser);
						// A failure without a condition is reported as "failure", because null
						// would signal success.
						saslAuthentication.authenticated(failure.getCondition() == null ? "failure" : failure.getCondition());
						processPacket(failure);
					} else if ("error".equals(name)) {
						XMPPError error = PacketParserUtils.parseError(parser);
						// Throwing ends the reader; its handler then closes the link and tells the
						// listeners.
						throw new XMPPException("Stream error: " + error);
					} else {
						PacketParserUtils.skip(parser);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 1) {
				throw new XMPPException("Stream closed by the server.");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				throw new XMPPException("Stream ended.");
			}
			eventType = parser.next();
		}
	}

	/**
	 * A get or set no provider understood is refused with feature-not-implemented.
	 */
	private void processIQ(IQ iq) {
		// For example, an unparsed set is refused with error 501 feature-not-implemented, sent to
		// its sender, and is still passed on to collectors and listeners.
		if (iq.getChildElementXML() == null && (iq.getType() == IQ.Type.GET || iq.getType() == IQ.Type.SET)) {
			IQ reply = new IQ() {
				public String getChildElementXML() {
					return null;
				}
			};
			reply.setPacketID(iq.getPacketID());
			reply.setTo(iq.getFrom());
			reply.setType(IQ.Type.ERROR);
			reply.setError(new XMPPError(501, XMPPError.Type.CANCEL, "feature-not-implemented", null));
			sendPacket(reply);
		}
		processPacket(iq);
	}

	/**
	 * The socket of one connect() with its reader and writer threads.
	 */
	private class StreamIO {

		final Socket socket;
		final Reader reader;
		final Writer writer;
		/**
		 * Holds the texts to write, plus the END marker that stops the writer.
		 */
		final LinkedBlockingQueue queue = new LinkedBlockingQueue();
		volatile boolean closed = false;
		private final Object END = new Object();
		private Thread writerThread;

		StreamIO(Socket socket) throws IOException {
			this.socket = socket;
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		}

		void start() {
			writerThread = new Thread("Smack Packet Writer") {
				public void run() {
					writeLoop();
				}
			};
			writerThread.setDaemon(true);
			writerThread.start();
			Thread readerThread = new Thread("Smack Packet Reader") {
				public void run() {
					try {
						readStream(StreamIO.this);
					} catch (Exception e) {
						if (!closed) {
							// Errors after close are expected, because the socket was closed under
							// the reader, so they are ignored.
							connectionClosedOnError(StreamIO.this, e);
						}
					}
				}
			};
			readerThread.setDaemon(true);
			readerThread.start();
		}

		void write(String text) {
			if (!closed) {
				queue.offer(text);
			}
		}

		private void writeLoop() {
			try {
				while (true) {
					Object item = queue.take();
					if (item == END) {
						writer.write("</stream:stream>");
						writer.flush();
						return;
					}
					writer.write((String) item);
					// Flushes only when the queue is empty, so a burst of stanzas goes out in one
					// flush.
					if (queue.isEmpty()) {
						writer.flush();
					}
				}
			} catch (Exception e) {
				if (!closed) {
					connectionClosedOnError(this, e);
				}
			}
		}

		/**
		 * Sends what is queued and the stream end, then closes the socket.
		 */
		void close() {
			if (closed) {
				return;
			}
			queue.offer(END);
			// Waits up to 1000 ms for the queued text and the stream end. The join is skipped on
			// the writer thread, which would only be waiting on itself.
			if (writerThread != null && Thread.currentThread() != writerThread) {
				try {
					writerThread.join(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Closing the socket unblocks the reader, whose error is then ignored because closed
			// is already set.
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
