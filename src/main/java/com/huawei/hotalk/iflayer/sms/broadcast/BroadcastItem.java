/*
 * One queued broadcast: the outbox message and the recipient list that BroadcastHandler sends it
 * to one recipient at a time.
 */
package com.huawei.hotalk.iflayer.sms.broadcast;

import com.huawei.hotalk.logic.model.OutboxMessage;

import java.util.ArrayList;

final  class BroadcastItem {
	BroadcastItem(MessageSender sender){
		owner  = sender;
	}
	
	OutboxMessage message;
	
	ArrayList recipients;
	
	private MessageSender owner;
}
