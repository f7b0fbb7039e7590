/*
 * Carries the result handed to a PacketCallback: the action key in the inherited state field, the
 * error code in flags, and the packet itself.
 */
package com.huawei.hotalk.iflayer;

import com.huawei.hotalk.iflayer.base.RequestState;
import com.welvelix.org.jivesoftware.smack.packet.Packet;

public final class PacketResponse extends RequestState {	
	private Packet packet = null;
	public PacketResponse(int retPacketStoreKey, int errorCode,  Packet packet) {
		state = retPacketStoreKey;
		flags = errorCode;
		this.packet = packet;
	}
	
	public final Packet getPacket(){
		return packet;
	}

	/**
	 * The error code; 4 means success. The callers read it under several names.
	 */
	public final int getErrorCode() {
		return flags;
	}

	/**
	 * getResultCode, getCategory and getStatus all return the same value as getErrorCode.
	 */
	public final int getResultCode() {
		return flags;
	}

	public final int getCategory() {
		return flags;
	}

	public final int getStatus() {
		return flags;
	}

	/**
	 * The request action key, -1 when untracked.
	 */
	public final int getRequestType() {
		return state;
	}

	/**
	 * Same value as getRequestType.
	 */
	public final int getType() {
		return state;
	}

	@Override
	public final String toString(){
		// Prints only the packet's class, not its contents, and "null" when there is no packet.
		StringBuffer bf = new StringBuffer("PacketResponse: ");
		bf.append("event: " + state)
		.append(", errorCode: " + flags)
		.append(", packet: " + (packet != null ? packet.getClass() : null));
		return bf.toString();
	}
}
