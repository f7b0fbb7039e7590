/*
 * Holds one SMS event for listeners: an MMS item, an outbox message, a packet id and a broadcast
 * SMS row id, any of which may be left unset.
 */
package com.huawei.hotalk.iflayer.sms;

import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

public final class SmsTask extends RequestState {
	private MessageItem recipient;
	private OutboxMessage message;
	private String packetId;
	/**
	 * Row id that BroadcastHandler parses from a recipient's search key; 0 when never set.
	 */
	private int broadcastSmsId;

	public final MessageItem getRecipient() {
		return recipient;
	}

	public final void setRecipient(MessageItem recipient) {
		this.recipient = recipient;
	}

	public final void setMessage(OutboxMessage message) {
		this.message = message;
	}

	public final void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public final OutboxMessage getMessage() {
		return message;
	}

	public final String getPacketId() {
		return packetId;
	}

	public final void setBroadcastSmsId(int broadcastSmsId) {
		this.broadcastSmsId = broadcastSmsId;
	}

	public final int getBroadcastSmsId() {
		return broadcastSmsId;
	}

	/**
	 * The event type, kept in state (0 upload code, 3 and 4 broadcast sms results).
	 */
	public final int getType() {
		return state;
	}
}
