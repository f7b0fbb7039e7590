package com.welvelix.org.jivesoftware.smack.filter;

import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * Chooses the packets a listener or collector gets.
 */
public interface PacketFilter {

	public boolean accept(Packet packet);
}
