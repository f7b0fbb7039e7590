package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues the incoming packets its filter accepts, for a thread that waits for an answer.
 */
public class PacketCollector {

	private final PacketFilter filter;
	private final Connection connection;
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

	PacketCollector(Connection connection, PacketFilter filter) {
		this.connection = connection;
		this.filter = filter;
	}

	void processPacket(Packet packet) {
		if (filter == null || filter.accept(packet)) {
			queue.offer(packet);
		}
	}

	/**
	 * The next accepted packet, or null after timeout milliseconds.
	 */
	public Packet nextResult(long timeout) {
		try {
			return (Packet) queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public void cancel() {
		connection.removePacketCollector(this);
	}
}
