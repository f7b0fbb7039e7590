/*
 * Runnable that performs the service's data load in a fixed order. It resets the last message ids
 * and the unhandled SMS time, then loads contact info, local contacts, the chat list and cards,
 * setting the static serviceState to the matching LoadState value before each step. It then
 * reconciles broadcast chats by refreshing each key's message count and copying the last broadcast
 * message into the matching chat list entry. Normal chats are copied into the conversation manager
 * and the chat list is reloaded. Waiting broadcast SMS messages are resent if they are still
 * within the configured waiting time and marked 5 otherwise.
 */
package com.huawei.hotalk.server.service;

import android.content.Context;
import android.content.res.Resources;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.iflayer.sms.broadcast.MessageSender;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.huawei.hotalk.ui.message.MessageRecord;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class DataLoadTask implements Runnable {

	private SolnoraService service;

	DataLoadTask(SolnoraService solnoraService) {
		service = solnoraService;
	}

	@Override
	public final void run() {
		SolnoraService.initLastMessageIds(service);
		SolnoraService.clearUnhandledSmsTime(service);
		// Each serviceState value is set before the step it names, so a value of isLoadingContact
		// means the contact info step has already returned.
		SolnoraService.serviceState = LoadState.isLoadingVcard;
		ContactInfoManager.getInstance(service.appContext).init();
		// This lookup follows init() on the same manager instance.
		GlobalState.contactInfo = ContactInfoManager.getInstance(service.appContext).getContactByPhone(
				GlobalState.lookupKey);
		SolnoraService.serviceState = LoadState.isLoadingContact;
		LocalContactCache.getInstance(service.appContext).loadContacts();
		SolnoraService.serviceState = LoadState.isLoadingChatList;
		ChatListManager.getInstance(service.appContext).ensureChatsLoaded();
		SolnoraService.serviceState = LoadState.isLoadingFriend;
		CardStore.getInstance(service.appContext).loadCards();
		// loadingComplete is set before the broadcast, conversation and SMS work below, so those
		// steps run while the state already reads complete.
		SolnoraService.serviceState = LoadState.loadingComplete;
		ChatListManager.getInstance(service.getApplicationContext()).getUnreadCount();
		// The map is fetched before closeDatabase and clearAllMessages are called, and the loop
		// below iterates only this fetched map.
		HashMap chatMap = BroadcastChatManager.getInstance(service.appContext).getChatMap();
		BroadcastChatManager.getInstance(service.appContext).closeDatabase();
		BroadcastChatManager.getInstance(service.appContext).clearAllMessages();
		if (chatMap != null && chatMap.size() > 0) {
			for (Iterator statusItr = chatMap.entrySet().iterator(); statusItr.hasNext();) {
				Map.Entry et = (Map.Entry) statusItr.next();
				String key = (String) et.getKey();
				String broadcastId = (String) et.getValue();
				// The count for the key is written back before the broadcast id is checked, so it
				// is refreshed even for entries that are skipped later.
				int localMsgCount = BroadcastChatManager.getInstance(service.appContext).getMessageCount(key);
				BroadcastChatManager.getInstance(service.appContext).updateMessageBody(localMsgCount, key);
				// A null or blank broadcast id is logged and the entry skipped.
				if (broadcastId != null && !"".equals(broadcastId.trim())) {
					Context context = null;
					// The context comes from GlobalState.context, falling back to the connection
					// manager's context; if both are null the entry is skipped with a warning.
					if (GlobalState.context != null) {
						context = GlobalState.context;
					} else if (XmppConnectionManager.getInstance().getContext() != null) {
						context = XmppConnectionManager.getInstance().getContext();
					}
					if (context == null) {
						Logger.warn("CommonUtil", "the context is null in changBroadcastLastlogStatus.");
						continue;
					}
					MessageItem lastBroadcastMessageItem = BroadcastChatManager.getInstance(context).getMultimediaInfo(
							broadcastId);
					ContactItem chat = ChatListManager.getInstance(context).findChat(broadcastId, -1);
					// A missing last message skips the entry; a missing chat does not skip it, but
					// nothing is written to the chat list below.
					if (lastBroadcastMessageItem == null) {
						Logger.info(
								"CommonUtil",
								"the result of getLastBroadcastMessageItem is null or chatLogsItem is null. in changBroadcastLastlogStatus(String broadcastId).");
						continue;
					}
					// A null or blank key counts as a match, so the chat is updated when the key
					// is blank or equals the last message's origin; any other key only logs.
					if (key == null || "".equals(key.trim()) || key.equals(lastBroadcastMessageItem.origin)) {
						if (chat != null) {
							chat.name = lastBroadcastMessageItem.sender;
							chat.avatarUrl = lastBroadcastMessageItem.text;
							chat.signature = String.valueOf(lastBroadcastMessageItem.dateMillis);
							chat.weight = lastBroadcastMessageItem.protocol;
							chat.status = lastBroadcastMessageItem.type;
							localMsgCount = lastBroadcastMessageItem.subtype;
							// Map the message send status onto the chat list status
							switch (localMsgCount) {
							case 1:
								localMsgCount = 1;
								break;
							case 2:
								localMsgCount = 3;
								break;
							case 3:
								localMsgCount = 5;
								break;
							case 4:
								localMsgCount = 6;
								break;
							case 5:
								localMsgCount = 7;
								break;
							}
							// Worked mapping of subtype to flags: 1 stays 1, 2 becomes 3, 3
							// becomes 5, 4 becomes 6 and 5 becomes 7; any other value, such as 0,
							// passes through unchanged.
							chat.flags = localMsgCount;
							ChatListManager.getInstance(context).updateChat(chat);
						}
					} else {
						Logger.info("CommonUtil", "current msg is not the last one, and no need to update the chatList");
					}
				} else {
					Logger.warn("CommonUtil", "the param broadcastId is null.");
				}
			}
		}
		// Each normal chat is copied field by field into a SessionItem, with pinyin going to nick,
		// unread to score and flags to rating, and added with false as the second argument.
		ArrayList<ContactItem> normalChats = ChatListManager.getInstance(service.getApplicationContext())
				.getNormalChats();
		if (normalChats != null && normalChats.size() > 0) {
			for (Iterator itr = normalChats.iterator(); itr.hasNext();) {
				ContactItem contactItem = (ContactItem) itr.next();
				if (contactItem != null) {
					SessionItem sessionItem = new SessionItem();
					sessionItem.name = contactItem.name;
					sessionItem.nick = contactItem.pinyin;
					sessionItem.email = contactItem.avatarUrl;
					sessionItem.phone = contactItem.signature;
					sessionItem.version = contactItem.weight;
					sessionItem.age = contactItem.status;
					sessionItem.score = contactItem.unread;
					sessionItem.rating = contactItem.flags;
					ConversationManager.getInstance(service.appContext).add(sessionItem, false);
				}
			}
			// The store and cache are cleared, the chat list reloaded and the conversation manager
			// reset only when there was at least one normal chat.
			ChatListManager.getInstance(service.getApplicationContext()).clearStore();
			ChatListManager.getInstance(service.getApplicationContext()).clearCache();
			ChatListManager.getInstance(service.appContext).ensureChatsLoaded();
			ConversationManager.getInstance(service.appContext).reset();
		}
		// ensureLoaded runs in every case, after any reset above.
		ConversationManager.getInstance(service.appContext).ensureLoaded();
		ArrayList<MessageItem> allMessages = BroadcastChatManager.getInstance(service.getApplicationContext())
				.getAllMessages();

		if (allMessages != null && allMessages.size() > 0) {
			Logger.info("SolnoRaService",
					(new StringBuilder("the number of broadcastchat message waiting to send  is ")).append(
							allMessages.size())
							.toString());
			// The time is taken once, so every message in this pass is aged against the same
			// instant.
			long currentTime = System.currentTimeMillis();
			Resources resources = service.appContext.getResources();
			// With a waiting time of 60000 ms, a message 30000 ms old is resent, while one 90000
			// ms old is marked 5 without being sent.
			long waitingTime = (long) resources.getInteger(R.integer.broadcastchat_sms_max_waiting_time);
			OutboxMessage outboxMsg;
			for (Iterator itr = allMessages.iterator(); itr.hasNext();) {
				MessageItem msgItem = (MessageItem) itr.next();
				if (msgItem != null) {
					long timeDiff = currentTime - msgItem.dateMillis;
					Logger.info("SolnoRaService", (new StringBuilder("sWaitingBroadcastMsgList packetId = ")).append(
							msgItem.origin)
							.toString());
					if (timeDiff < waitingTime) {
						// A message with no parts is not sent and keeps its current subtype, but
						// its status and count are still written back below.
						if (msgItem.parts != null && msgItem.parts.size() > 0) {
							outboxMsg = new OutboxMessage(msgItem.type, 1, msgItem.protocol, msgItem.text,
									msgItem.dateMillis, null, null, null, null, null, null);
							// The outbox message is held and takes the item's origin as content
							// and its sender as ident before the record is built from the item's
							// parts.
							outboxMsg.held = true;
							outboxMsg.content = msgItem.origin;
							outboxMsg.ident = msgItem.sender;
							MessageRecord messageRecord = SolnoraService.buildMessageRecord(service, msgItem.parts,
									outboxMsg);
							// A return of 0 marks the item 1; any other return marks it 5.
							int localMsgCount = MessageSender.getInstance().sendSmsMessage(outboxMsg, messageRecord);
							if (localMsgCount == 0) {
								msgItem.subtype = 1;
							} else {
								msgItem.subtype = 5;
							}
						}
					} else {
						msgItem.subtype = 5;
					}
					// The subtype is saved first, then the count for the origin is read, stored
					// with updateMessageBody and passed to setChatStatusIfOwner.
					BroadcastChatManager.getInstance(service.appContext).updateMessageContent(msgItem.subtype,
							msgItem.origin);
					int localMsgCount = BroadcastChatManager.getInstance(service.appContext).getMessageCount(
							msgItem.origin);
					BroadcastChatManager.getInstance(service.appContext).updateMessageBody(localMsgCount,
							msgItem.origin);
					Logger.info("SolnoRaService",
							(new StringBuilder("upDateSolnoraMessageStatusByPacketId item.sendMsgStatus = ")).append(
									msgItem.subtype)
									.toString());
					CommonUtil.setChatStatusIfOwner(msgItem.sender, msgItem.origin, localMsgCount);
				}
			}
			return;
		}
	}
}
