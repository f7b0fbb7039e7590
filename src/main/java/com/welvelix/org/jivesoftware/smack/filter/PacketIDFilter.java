package com.welvelix.org.jivesoftware.smack.filter;

import com.welvelix.org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets with the given id (the answers to one request).
 */
public class PacketIDFilter implements PacketFilter {

	private String packetID;

	public PacketIDFilter(String packetID) {
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		return packetID.equals(packet.getPacketID());
	}
}
