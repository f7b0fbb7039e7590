package com.welvelix.org.jivesoftware.smack;

import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * Receives the incoming packets its filter accepts, on the connection's reader thread.
 */
public interface PacketListener {

	public void processPacket(Packet packet);
}
