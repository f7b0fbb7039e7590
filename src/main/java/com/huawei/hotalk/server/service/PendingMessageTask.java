/*
 * Retries undelivered messages. Single conversations and broadcasts are each compared with a
 * configured maximum waiting time: within it an item is set to 1 and retried, and set to 5 if the
 * retry returns nonzero; older items are set to 5 at once. Each new status is saved and reported
 * through CommonUtil. Finally, pending messages are sent as text, and on success their time is set
 * through setMessageTime.
 */
package com.huawei.hotalk.server.service;

import com.solnora.R;
import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

final class PendingMessageTask implements Runnable {

	private SolnoraService service;

	PendingMessageTask(SolnoraService solnoraService) {
		service = solnoraService;
	}

	@Override
	public final void run() {
		ArrayList<MessageItem> vector = ChatManager.getInstance(service.getApplicationContext()).getAllConversations();
		ArrayList<MessageItem> vector2 = BroadcastChatManager.getInstance(service.getApplicationContext()).getAllBroadcasts();
		long waitingtime = (long) service.appContext.getResources().getInteger(R.integer.broadcastchat_solnora_max_waiting_time);
		if (vector != null && vector.size() > 0) {
			for (Iterator<MessageItem> vector2Iter = vector.iterator(); vector2Iter.hasNext();) {
				MessageItem item = vector2Iter.next();
				// Items in this list are dereferenced without a null check, and the current time
				// is read again for each item.
				if (System.currentTimeMillis() - item.dateMillis < waitingtime) {
					item.subtype = 1;
					if (SingleChatManager.getInstance().retryMessage(item) != 0) {
						item.subtype = 5;
					}
				} else {
					item.subtype = 5;
				}
				ChatManager.getInstance(service.getApplicationContext()).updateMessageItem(item);
				CommonUtil.updateMessageStatus(item.sender, item.mediaType, item.subtype);
			}
		}

		if (vector2 != null && vector2.size() > 0) {
			long time = System.currentTimeMillis();
			for (Iterator<MessageItem> vecIter = vector2.iterator(); vecIter.hasNext();) {
				MessageItem msg = vecIter.next();
				if (msg != null) {
					if (time - msg.dateMillis < waitingtime) {
						msg.subtype = 1;
						// A broadcast with no recipients stays at 1 and is not retried.
						if (msg.recipients != null && msg.recipients.size() > 0) {
							if(SingleChatManager.getInstance().retryMessage(msg) != 0){
								msg.subtype = 5;
							}
						}
					} else {
						msg.subtype = 5;
					}
					BroadcastChatManager.getInstance(service.appContext).updateMessageContent(msg.subtype, msg.origin);
					// The count is read after the status update and passed to
					// setChatStatusIfOwner.
					int messageCount = BroadcastChatManager.getInstance(service.appContext).getMessageCount(msg.origin);
					BroadcastChatManager.getInstance(service.appContext).updateMessageBody(messageCount, msg.origin);
					CommonUtil.setChatStatusIfOwner(msg.sender, msg.origin, messageCount);
				}
			}
		}

		ArrayList<MessageItem> pendingMsgs = ChatManager.getInstance(service.appContext).getPendingMessages();
		if (pendingMsgs != null) {
			for (Iterator<MessageItem> itr = pendingMsgs.iterator(); itr.hasNext();) {
				MessageItem item = itr.next();
				// Only a 0 return from sendText calls setMessageTime, with the item's mediaType as
				// its first argument.
				if (SingleChatManager.getInstance().sendText(item.sender, item.origin) == 0) {
					ChatManager.getInstance(service.appContext).setMessageTime((long) item.mediaType, 1);
				}
			}
			return;
		}
	}
}
