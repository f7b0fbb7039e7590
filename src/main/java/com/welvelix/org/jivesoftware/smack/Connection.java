/*
 * Base for connections: it holds the configuration, the packet listeners with their filters, the
 * connection listeners and the collectors, and dispatches each incoming packet through
 * processPacket. Subclasses supply the transport (isConnected, sendPacket, getUser) and call
 * processPacket from their reading code. Collectors get a packet on the calling thread before any
 * listener does. Listeners run later, one packet at a time, on a single daemon thread, so a
 * listener waiting on a collector does not block the reading thread.
 */
package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What every connection offers: sending, packet and connection listeners, collectors, the SASL
 * login and the roster. Listeners are called in arrival order on one listener thread, so a
 * listener may itself wait for an answer.
 */
public abstract class Connection {

	protected final ConnectionConfiguration config;
	/**
	 * LinkedHashMap keeps registration order for dispatch; adding the same listener again replaces
	 * its filter but keeps its first position.
	 */
	protected final Map packetListeners = new LinkedHashMap();
	protected final List connectionListeners = new ArrayList();
	protected final List collectors = new ArrayList();
	protected SASLAuthentication saslAuthentication = new SASLAuthentication(this);
	protected Roster roster = null;

	/**
	 * One daemon thread runs all listener tasks in submission order and does not keep the JVM
	 * alive.
	 */
	private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "Smack Listener Processor");
			thread.setDaemon(true);
			return thread;
		}
	});

	protected Connection(ConnectionConfiguration config) {
		this.config = config;
	}

	public ConnectionConfiguration getConfiguration() {
		return config;
	}

	public String getServiceName() {
		return config.getServiceName();
	}

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	public abstract String getUser();

	public abstract void sendPacket(Packet packet);

	public SASLAuthentication getSASLAuthentication() {
		return saslAuthentication;
	}

	/**
	 * The roster of this connection, made on first use.
	 */
	public synchronized Roster getRosterEx() {
		// Synchronized, so only one Roster, and so only one set of its packet listeners, is made
		// per connection.
		if (roster == null) {
			roster = new Roster(this);
		}
		return roster;
	}

	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		if (listener == null) {
			throw new NullPointerException("Packet listener is null.");
		}
		synchronized (packetListeners) {
			packetListeners.put(listener, filter);
		}
	}

	public void removePacketListener(PacketListener listener) {
		synchronized (packetListeners) {
			packetListeners.remove(listener);
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			// Null and duplicate listeners are ignored, so each one is told about a close only
			// once.
			if (listener != null && !connectionListeners.contains(listener)) {
				connectionListeners.add(listener);
			}
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}

	public PacketCollector createPacketCollector(PacketFilter filter) {
		PacketCollector collector = new PacketCollector(this, filter);
		synchronized (collectors) {
			collectors.add(collector);
		}
		return collector;
	}

	void removePacketCollector(PacketCollector collector) {
		synchronized (collectors) {
			collectors.remove(collector);
		}
	}

	/**
	 * Hands a parsed packet to the collectors at once and to the listeners whose filters accept
	 * it, on the listener thread.
	 */
	protected void processPacket(final Packet packet) {
		if (packet == null) {
			return;
		}
		List collectorsCopy;
		synchronized (collectors) {
			// Dispatch works on a snapshot, so a collector cancelled or created during delivery
			// does not disturb the loop.
			collectorsCopy = new ArrayList(collectors);
		}
		for (int i = 0; i < collectorsCopy.size(); i++) {
			((PacketCollector) collectorsCopy.get(i)).processPacket(packet);
		}
		listenerExecutor.execute(new Runnable() {
			public void run() {
				Map listenersCopy;
				synchronized (packetListeners) {
					listenersCopy = new LinkedHashMap(packetListeners);
				}
				for (Iterator it = listenersCopy.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					PacketFilter filter = (PacketFilter) entry.getValue();
					try {
						// A null filter accepts every packet; a RuntimeException from one listener
						// is printed and the remaining listeners still run.
						if (filter == null || filter.accept(packet)) {
							((PacketListener) entry.getKey()).processPacket(packet);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Callers get a snapshot they can notify without holding the lock, so a listener may add or
	 * remove listeners meanwhile.
	 */
	protected List getConnectionListenersCopy() {
		synchronized (connectionListeners) {
			return new ArrayList(connectionListeners);
		}
	}
}
