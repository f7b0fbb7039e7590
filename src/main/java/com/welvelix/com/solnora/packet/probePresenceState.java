/*
 * Tracks the answer to a presence probe for one contact. sendPacket builds a probe and records its
 * packet ID, and handlePresence, reached through the listener built in addPacketListener, ignores
 * every presence without that same ID. A matching reply is mapped to a stateType, plus a last-seen
 * stamp for unavailable replies, and the Handler then gets MESSAGE_PPSTATE so the caller can read
 * psType and lastStamp.
 */
package com.welvelix.com.solnora.packet;

import android.os.Handler;

import com.welvelix.org.jivesoftware.smack.PacketListener;
import com.welvelix.org.jivesoftware.smack.filter.PacketFilter;
import com.welvelix.org.jivesoftware.smack.packet.Packet;
import com.welvelix.org.jivesoftware.smack.packet.Presence;
import com.welvelix.org.jivesoftware.smack.packet.XMPPError;
import com.welvelix.org.jivesoftware.smackx.packet.DelayInfo;

import java.util.Date;

public class probePresenceState {

	/**
	 * Equals 65536 and is sent as an empty message's what-code.
	 */
	public final static int MESSAGE_PPSTATE = 1 << 16;

	private PacketListener packetListener = null;
	private PacketFilter packetFilter = null;

	private Handler handler = null;
	private String packetId = null;

	public String solnoraId;
	public stateType psType = stateType.invalid;
	
	/**
	 * Holds the delay stamp in milliseconds since the epoch, or an empty string when an
	 * unavailable reply had none; it stays null until the first unavailable reply.
	 */
	public String lastStamp = null;

	public static enum stateType {
		online, offline, unsubscribed, notaUserHere, invalid
	}

	public String getLastStamp() {
		return lastStamp;
	}

	public stateType getStateType() {
		return psType;
	}

	public probePresenceState() {

	}

	public probePresenceState(Handler inHandler) {
		handler = inHandler;
		addPacketListener();
	}

	private void addPacketListener() {
		packetListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				handlePresence(presence);
			}
		};

		packetFilter = new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence;
			};
		};
	}

	public void removePacketListener() {

	}

	public void sendPacket(String solnoraId) {
		Presence presence = new Presence(Presence.Type.probe);
		presence.setTo(solnoraId);
		// Only the ID is kept, so a later call replaces it and replies to the earlier probe no
		// longer match.
		packetId = presence.getPacketID();
	}

	final protected void handlePresence(Presence presence) {

		// Nothing can match before sendPacket has recorded an ID.
		if (presence == null || packetId == null) {
			return;
		}

		String tempPacketId = presence.getPacketID();

		if (tempPacketId == null || !packetId.equals(tempPacketId)) {
			return;
		}

		Presence.Type type = presence.getType();

		if (Presence.Type.unsubscribed == type) {
			psType = stateType.unsubscribed;
		} else if (Presence.Type.error == type) {
			XMPPError error = presence.getError();
			// A MODIFY error is read as no such user here, and any other error type sets the state
			// back to invalid.
			if (XMPPError.Type.MODIFY == error.getType()) {
				psType = stateType.notaUserHere;
			} else {
				psType = stateType.invalid;
			}
		} else if (Presence.Type.unavailable == type) {
			DelayInfo delay = (DelayInfo) presence.getExtension("urn:xmpp:delay");
			
			// For example, a stamp 1000 ms after the epoch gives lastStamp "1000".
			if(delay != null){
				Date date = delay.getStamp();
				if(date != null){
					lastStamp = String.valueOf(date.getTime());
				}else{
					lastStamp = "";
				}
				
			}else{
				lastStamp = "";
			}
			
			psType = stateType.offline;
		} else if (Presence.Type.available == type) {
			psType = stateType.online;
		}
		
		// Types not handled above, such as subscribe, keep the previous psType, but the handler is
		// still notified.
		handler.sendEmptyMessage(MESSAGE_PPSTATE);

	}
}
