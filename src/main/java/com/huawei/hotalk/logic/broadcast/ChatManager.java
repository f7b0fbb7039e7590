/*
 * Routes chat, SMS and MMS storage operations through one shared instance. The static methods
 * reach the SMS facade, the MMS helper and MmsStore using the static application context. The
 * instance methods create a ChatDbHelperManager on first use and delegate to it, and getHistory
 * does the same with a GroupDao. getInstance must run with a non-null context before any store is
 * reached, because it is the only place appContext is set. getMergedMessages and
 * getMessagesForThread combine chat rows with SMS rows and then with MMS rows in two date-ordered
 * merge passes. release clears the shared instance and context, so callers must go through
 * getInstance again afterwards.
 */
package com.huawei.hotalk.logic.broadcast;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.mms.MmsHelper;
import com.huawei.hotalk.logic.mms.MmsStore;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.SmsRecord;
import com.huawei.hotalk.logic.sms.SmsFacade;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an instance.
 */
public final class ChatManager {
	private static boolean initialized = false;
	/**
	 * Application context used by every static and instance method; getInstance sets it and
	 * release clears it.
	 */
	private static Context appContext;
	private static Object lock = new Object();
	private static ChatManager instance;
	/**
	 * Chat list read from getAllChats by the first clearDraftAndCache or clearDraftCacheOf call
	 * and kept until release; its elements are cast to ContactItem.
	 */
	private ArrayList draftCache;
	/**
	 * Created lazily by whichever instance method first needs it; every such method repeats the
	 * null check before using it.
	 */
	private ChatDbHelperManager messageStore;
	/**
	 * Only getHistory uses this, and it creates it on the first call.
	 */
	private GroupDao historyStore = null;
	private final String TAG = "ChatManager";

	private ChatManager() {
	}
	
	public static ChatManager getInstance(Context context) {
		
		// Only the first call, or the first call after release, creates the instance and captures
		// the context; later calls ignore their context argument. If that first call passes null,
		// appContext stays null and every store is later built with a null context.
		if (instance == null) {
			ChatManager.instance = new ChatManager();
			if (context != null) {
				ChatManager.appContext = context.getApplicationContext();
			}
		}
		return ChatManager.instance;

	}

	/**
	 * Looks the SMS up through the facade singleton; a missing row gives null, otherwise the
	 * record is wrapped in a MessageItem with a second argument of 0.
	 */
	public static MessageItem getSmsMessage(int id) {
		SmsFacade smsHelper = SmsFacade.getInstance(appContext);
		SmsRecord sms = smsHelper.getItemById(id);
		if (sms == null) {
			return null;
		} else {
			return new MessageItem(sms, (byte) 0);
		}
	}

	/**
	 * Same pattern for MMS: a missing row gives null, otherwise the AttachmentRef is wrapped with
	 * a second argument of 0.
	 */
	public static MessageItem getMmsMessage(int id) {
		MmsHelper mmsHelper = MmsHelper.getInstance(appContext);
		AttachmentRef mms = mmsHelper.getItemById(id);
		if (mms == null) {
			return null;
		} else {
			return new MessageItem(mms, (byte) 0);
		}
	}

	/**
	 * Delegates straight to getSmsMessage, so it has the same null result for a missing id.
	 */
	public static MessageItem querySms(int id) {
		return getSmsMessage(id);
	}

	public static MessageItem queryMms(int id) {
		return getMmsMessage(id);
	}

	/**
	 * Marks the MMS with this id read in the provider.
	 */
	public static void markMmsRead(int id) {
		new MmsStore(appContext).markMessageAsRead(id);
	}

	/**
	 * Passes the id to the facade's setStatus; nothing is returned, so the caller gets no success
	 * signal.
	 */
	public static void deleteSmsMessage(int id) {
		SmsFacade smsHelper = SmsFacade.getInstance(appContext);
		smsHelper.setStatus(id);
	}

	/**
	 * Passes the value to the facade's setPriority.
	 */
	public static void deleteSmsThread(int i) {
		SmsFacade smsHelper = SmsFacade.getInstance(appContext);
		smsHelper.setPriority(i);
	}

	/**
	 * Asks the MMS helper to delete the thread with this id.
	 */
	public static void deleteMmsThread(int threadId) {
		MmsHelper mmsHelper = MmsHelper.getInstance(appContext);
		mmsHelper.deleteThread(threadId);
	}

	/**
	 * Returns -1 for a null message without creating the store; otherwise it returns whatever
	 * insertMessage reports.
	 */
	public final int addMessage(MessageItem message) {
		int i = -1;
		if (message == null) {
			return i;
		} else {
			if (null == messageStore) {
				messageStore = new ChatDbHelperManager(appContext);
			}
			return messageStore.insertMessage(message);
		}
	}
	
	/**
	 * Inserts conversation to db
	 * @param Conversation
	 * @return -1 if Conversation is null, otherwise the result of the insert
	 */
	
	public final int addConversation(OutboxMessage Conversation) {
		int id = -1;
		if(Conversation == null) {
			return id;
		} else {
			// As in addMessage, the store is only created when there is something to insert.
			if (null == messageStore) {
				messageStore = new ChatDbHelperManager(appContext);
			}
			return messageStore.insertGroupMessage(Conversation);
		}
		
	}
	
	/**
	 * 
	 * @return conversations
	 */
	
	public final ArrayList getConversations() {
		// The empty list made here is replaced by the store's result, so callers get
		// getNoticeMessages' list as is.
		ArrayList<OutboxMessage> list = new ArrayList<OutboxMessage>();
		if (messageStore == null) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		list = messageStore.getNoticeMessages();
		return list;		
	}

	// Merges chat, SMS and MMS messages ordered by date.
	public final ArrayList getMergedMessages(int thread_id, String solnoraId, long msgId, int offset) {
		// j and k stay 0 throughout, so every step compares and removes the heads of the lists;
		// the output is in date order only if each input list already is.
		ArrayList<MessageItem> messageList = new ArrayList<MessageItem>();
		ArrayList smsList = new ArrayList();
		ArrayList mmsList = new ArrayList();
		ArrayList finalList = new ArrayList();
		int j = 0;
		int k = 0;

		// Chat rows are read only for a non-null solnoraId, SMS and MMS only for thread_id > 0;
		// lists not read stay empty and simply pass through.
		if (solnoraId != null) {
			if (messageStore == null) {
				messageStore = new ChatDbHelperManager(appContext);
			}
			messageList = messageStore.getMessagesAfter(solnoraId, msgId);
		}
		
		if (thread_id > 0) {
			SmsFacade smsHelper = SmsFacade.getInstance(appContext);
			smsList = smsHelper.getItemsInRange(thread_id, offset);
			MmsHelper mmsHelper = MmsHelper.getInstance(appContext);
			mmsList = mmsHelper.getItemsForThread(thread_id);
		}
		for (;;) {
			if (messageList.isEmpty()) {
				break;
			}
			if (smsList.isEmpty()) {
				break;
			}
			MessageItem messageItem = messageList.get(j);
			SmsRecord smsRecord = (SmsRecord) smsList.get(k);
			// Chat dateMillis is compared with the SmsRecord's size field, and on a tie the chat
			// message goes first. Example: chat dates 10 and 30 with an SMS dated 20. 10 <= 20
			// takes the chat row, 30 <= 20 fails so the SMS is taken, then the SMS list is empty
			// and 30 is drained below, giving 10, 20, 30.
			if (messageItem.dateMillis <= smsRecord.size) {
				MessageItem item = messageList.remove(j);
				finalList.add(item);
			} else {
				// SMS records are wrapped into MessageItem as they leave the list, so finalList
				// holds only MessageItem objects.
				MessageItem item = new MessageItem((SmsRecord) smsList.remove(k), (byte) 0);            
				finalList.add(item);
			}
		}
		// Once one side is exhausted, the rest of the other side is appended in its existing
		// order.
		while (!messageList.isEmpty()) {
			MessageItem item = messageList.remove(j);
			finalList.add(item);
		}
		while (!smsList.isEmpty()) {
			MessageItem item = new MessageItem((SmsRecord) smsList.remove(k), (byte) 0);
			finalList.add(item);
		}
		// The result of the first pass is copied into messageList so finalList can be cleared and
		// reused for the MMS pass.
		messageList = new ArrayList<MessageItem>(finalList);
		finalList.clear();
		for (;;) {
			if (messageList.isEmpty()) {
				break;
			}
			if (mmsList.isEmpty()) {
				break;
			}
			MessageItem messageItem = messageList.get(j);
			AttachmentRef attachmentRef = (AttachmentRef) mmsList.get(k);
			// The second pass compares against AttachmentRef.time, again taking the chat or SMS
			// item on ties.
			if (messageItem.dateMillis <= attachmentRef.time) {
				MessageItem item = messageList.remove(j);
				finalList.add(item);
			} else {
				MessageItem item = new MessageItem((AttachmentRef) mmsList.remove(k), (byte) 0);            
				finalList.add(item);
			}
		}
		while (!messageList.isEmpty()) {
			MessageItem item = messageList.remove(j);
			finalList.add(item);
		}
		while(!smsList.isEmpty()) {
			MessageItem item = new MessageItem((SmsRecord) smsList.remove(k), (byte) 0);
			finalList.add(item);
		}
		// Any remaining MMS rows are wrapped and appended last.
		while(!mmsList.isEmpty()) {
			MessageItem item = new MessageItem((AttachmentRef) mmsList.remove(k), (byte) 0);
			finalList.add(item);
		}
		return finalList;
	}

	// Merges chat, SMS and MMS messages of a contact or thread ordered by date.
	public final ArrayList getMessagesForThread(String solnoraId, int thread_id) {
		// Uses the same two-pass merge as getMergedMessages, but chat rows come from
		// getMessagesBySolnoraId and SMS rows from getItemsByType, with no message id or offset
		// limit.
		ArrayList<MessageItem> unreadSms = new ArrayList<MessageItem>();

		ArrayList smslist = new ArrayList();
		ArrayList mmslist = new ArrayList();
		ArrayList messagelist = new ArrayList();
		int i = 0;
		int j = 0;
	
		// Returns an empty list only when there is neither a usable solnoraId nor a positive
		// thread_id. A blank but non-null solnoraId still reaches the chat query below.
		if ((solnoraId == null || "".equals(solnoraId.trim())) && thread_id <= 0) {
			Logger.log(TAG, "getMessage: The solnoraId is null, and the thread_id is less"
					+ " than 0!");
			return messagelist;
		}

		if (solnoraId != null) {
			if (null == messageStore) {
				messageStore = new ChatDbHelperManager(
						appContext);
			}
			unreadSms = messageStore.getMessagesBySolnoraId(solnoraId);
		}
		// SMS and MMS are queried for every thread_id except -1, including 0 when a solnoraId is
		// given.
		if(-1 != thread_id) {
			SmsFacade smsHelper = SmsFacade.getInstance( appContext);
			smslist = smsHelper.getItemsByType(thread_id);
			MmsHelper mmsHelper = MmsHelper.getInstance( appContext);
			mmslist = mmsHelper.getItemsForThread(thread_id);
		}
		for (;;) {
			if (unreadSms.isEmpty()) {
				break;
			}
			if (smslist.isEmpty()) {
				break;
			}
			MessageItem tempMsg = unreadSms.get(i);
			SmsRecord tempSms = (SmsRecord) smslist.get(j);			
			// Ties go to the chat item, and SmsRecord.size serves as the SMS date here as in
			// getMergedMessages.
			if (tempMsg.dateMillis <= tempSms.size) {
				MessageItem std1 = unreadSms.remove(i);
				messagelist.add(std1);
			} else {
				MessageItem std1 = new MessageItem(
						(SmsRecord) smslist
						.remove(j), (byte) 0);            
				messagelist.add(std1);
			} 
		}
		while(!unreadSms.isEmpty()) {
			MessageItem std1 = unreadSms.remove(i);
			messagelist.add(std1);
		}
		while(!smslist.isEmpty()) {
			MessageItem std1 = new MessageItem((SmsRecord) smslist.remove(j), (byte) 0);
			messagelist.add(std1);
		}
		// Copies before clearing, so that messagelist can become the output of the MMS pass.
		unreadSms = new ArrayList<MessageItem>(messagelist);
		messagelist.clear();
		for (;;) {
			if (unreadSms.isEmpty()) {
				break;
			}
			if (mmslist.isEmpty()) {
				break;
			}
			MessageItem tempMsg = unreadSms.get(i);
			AttachmentRef tempSms = (AttachmentRef) mmslist
					.get(j);
			// Example: merged items at 5 and 15 with one MMS at 10. 5 is taken, 15 <= 10 fails so
			// the MMS is taken, then 15 is drained, giving 5, 10, 15.
			if (tempMsg.dateMillis <= tempSms.time) {
				MessageItem std1 = unreadSms.remove(i);
				messagelist.add(std1);
			} else {
				MessageItem std1 = new MessageItem(
						(AttachmentRef) mmslist.remove(j), (byte) 0);            
				messagelist.add(std1);
			} 
		}
		while(!unreadSms.isEmpty()) {
			MessageItem std1 = unreadSms.remove(i);
			messagelist.add(std1);
		}
		while(!mmslist.isEmpty()) {
			MessageItem std1 = new MessageItem((AttachmentRef) mmslist.remove(j), (byte) 0);
			messagelist.add(std1);
		}
		return messagelist;
	}
	
	public final void setMessagesReadState(int i) {
		if ( null == messageStore) {
			messageStore =  new ChatDbHelperManager(  appContext);
		}
		// A value of 1 resets chat sending messages and 0 resets group ones; any other value only
		// creates the store.
		if (1 == i) {
			messageStore.resetSendingMessages();
		} else if (0 == i) { 
			messageStore.resetGroupSendingMessages();
		}
	}

	public final void setMessageStatus(int msgId, int msgStatus) {
		// msgStatus selects the action: 0 deletes a chat row, 1 deletes a group row, 2 calls
		// setFlag on the SMS facade and 3 calls updateStatus on the MMS helper; any other value
		// does nothing.
		switch (msgStatus) {
		case 0:
		{
			// The chat store is created only in cases 0 and 1; SMS and MMS go through their own
			// singletons.
			if ( null == messageStore) {
				messageStore =  new ChatDbHelperManager(  
						appContext);
			}
			messageStore.deleteMessageById(msgId);
		}
		break;
		case 1:
		{
			if ( null == messageStore) {
				messageStore =  new ChatDbHelperManager(  
						appContext );
			}
			messageStore.deleteGroupMessageById(msgId);
		}
		break;
		case 2:
		{
			SmsFacade smsHelper = SmsFacade.getInstance(  appContext);
			smsHelper.setFlag(msgId);
		}
		break;
		case 3:
		{
			MmsHelper mmsHelper = MmsHelper.getInstance( appContext);
			mmsHelper.updateStatus(msgId);
		}		 
		break;
		default:
			break;
		}
	}

	public final void setMessagePacketId(int msgId, String packetId) {
		// Only -1 is rejected (it is logged and ignored); other negative ids reach the store.
		if (-1 == msgId) {
			Logger.log(TAG,
			"bad params. the param msgId is -1 when calling "
			+ "setMessagePacketId in ChatManager.");
			return;
		}
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.setMessagePacketId(msgId, packetId);
	}

	public final void setMessageTime(long date, int msgId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Passes the date as the long argument and the id as the int to setSendMessageStatus, the
		// same store method that updateStatus calls with (msgId, status).
		messageStore.setSendMessageStatus(date, msgId);
	}

	public final void insertHistory(String user_id) {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Calls deleteNoticeMessagesOf, the same store call that removeConversationById makes.
		messageStore.deleteNoticeMessagesOf(user_id);
	}
	
	public final void updateMessageList(ArrayList list){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Passes the list unchanged to deleteMessagesByIds.
		messageStore.deleteMessagesByIds(list);		
	}
	
	public final void saveConversations(HashMap map){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Hands the map to deleteGroupMessagesByIds.
		messageStore.deleteGroupMessagesByIds(map);		
	}

	public final boolean hasMessage( String local_id, String remote_id) {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext);
		}
		// True when a group message is found for the local and remote ids.
		return null != messageStore.findGroupMessageBySolnoraId( local_id, remote_id);
	}
	
	public final MessageItem findMessage( String local_id, String remote_id) {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext);
		}
		// Returns findPendingMessage's result, including null.
		return messageStore.findPendingMessage( local_id, remote_id);
	}

	/**
	 * The draft message kept for the solnora id (msg_status 3, send status 8), or null.
	 */
	public final MessageItem findMessage(String solnoraId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		return messageStore.findRetryMessage(solnoraId);
	}

	public final void clearAll() {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Deletes all notice messages; chat, SMS and MMS rows are not touched here.
		messageStore.deleteAllNoticeMessages();
	}
	
	public final void addMessages(ArrayList list){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Hands the list to deleteMessagesBySmsIds.
		messageStore.deleteMessagesBySmsIds(list);
	}
	
	public final void replaceConversationMap(HashMap map){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Hands the map to deleteMessagesByPacketIds.
		messageStore.deleteMessagesByPacketIds(map);	
	}
	
	public final boolean deleteThread(String solnoraId){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Returns only whether a notice message exists for the solnora id; this method deletes
		// nothing.
		return messageStore.hasNoticeMessage(solnoraId);
	}

	public final void setGroupMessagePacketId(int msgId, String packetId) {
		// Applies the same -1 guard as setMessagePacketId, here for group rows.
		if (-1 == msgId) {
			Logger.log(TAG,
			"bad params. the param msgId is -1 when calling "
			+ "setGroupMessagePacketId in ChatManager.");
			return;
		}
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.setGroupMessagePacketId(msgId, packetId);
	}

	public final void updateMessageItem(MessageItem mi) {
		if (null == mi) {
			Logger.log(TAG, "the param mi is null when calling upDateMessageItem.");
			return;
		}
		// Logs four fields of the item before the update; a null item was already logged and
		// skipped above.
		Logger.log(TAG, "mi.id = " + mi.mediaType +
				", mi.packetId = " + mi.origin + ", mi.solnoraId = " + mi.sender +
				", mi.msgStatus = " + mi.type);
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.updateMessageContent(mi);
	}

	public final void updateConversation(OutboxMessage ctri) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.updateGroupMessageContent(ctri);
	}
	
	public final void deleteMessages(ArrayList list){
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(  
					appContext );
		}
		// Hands the list to deleteMessagesByUri.
		messageStore.deleteMessagesByUri(list);
	}
	
	/**
	 * The id of the chat message with this packet id, or -1.
	 */
	public final int getMessageIdByPacketId(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		return messageStore.getMessageIdByPacketId(packetId);
	}

	/**
	 * Delivery report: the messages of the packet get send status 2.
	 */
	public final void markDelivered(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.markMessagePacketSending(packetId);
	}

	/**
	 * Read report: the messages of the packet get send status 4.
	 */
	public final void markDisplayed(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.markMessagePacketRetrying(packetId);
	}

	public final MessageItem queryMessage(String id) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Looks the chat message up by its id string; getFirstMessage makes the same call.
		return messageStore.findMessageById(id);
	}

	public final void updateStatus(long msgId, int status) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.setSendMessageStatus(msgId, status);
	}

	public final void updatePacketId(int msgId, String packetId) {
		// updatePacketId, updateMessage and updateOutboxMessage only forward to the methods above,
		// so they share those methods' guards.
		setMessagePacketId(msgId, packetId);
	}

	public final void updateMessage(MessageItem mi) {
		updateMessageItem(mi);
	}

	public final void updateOutboxMessage(OutboxMessage message) {
		updateConversation(message);
	}

	/**
	 * Deletes the notice messages (friend recommendations) from the solnora id.
	 */
	public final void removeConversationById(String solnoraId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Makes the same store call as insertHistory.
		messageStore.deleteNoticeMessagesOf(solnoraId);
	}

	public final MessageItem getMessageByPacketId(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Uses findRetryMessage, the same lookup that findMessage(String) makes, with the packet
		// id as its argument.
		return messageStore.findRetryMessage(packetId);
	}

	// Drops the singleton together with its context, cache and store.
	public final void release() {
		// Clears the static instance and context as well as this object's fields, while
		// historyStore is left as is. A reference kept after this still works, but any store it
		// then creates gets a null context.
		if (instance != null) {
			instance = null;
		}
		if (draftCache != null) {
			draftCache = null;
		}
		if (appContext != null) {
			appContext = null;
		}
		if (messageStore != null) {
			messageStore = null;
		}
	}

	public final void deleteMessage(MessageItem mi) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Passes mi to updateMessageThumbnail.
		messageStore.updateMessageThumbnail(mi);
	}

	public final void deleteConversation(OutboxMessage ctri) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Passes ctri to updateGroupMessageThumbnail.
		messageStore.updateGroupMessageThumbnail(ctri);
	}

	public final ArrayList getAllConversations() {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns the store's getPendingMessages list.
		return messageStore.getPendingMessages();
	}
	
	public final OutboxMessage getConversation(String remote_id) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Looks up the group message by remote id through findRetryGroupMessage.
		return messageStore.findRetryGroupMessage(remote_id);
	}

	public final void removeMessage(MessageItem mi) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Passes mi to updateMessageText.
		messageStore.updateMessageText(mi);
	}

	public final void removeConversation(OutboxMessage ctri) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Passes ctri to updateGroupMessageText.
		messageStore.updateGroupMessageText(ctri);
	}
	
	public final void clearCache(){
		if(null == messageStore){
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Resets unread and sending states through the store in one call.
		messageStore.resetUnreadAndSendingStates();
	}
	
	public final void clearMessagesForContact(String solnoraId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Calls markMessagePacketAbandoned with the solnora id.
		messageStore.markMessagePacketAbandoned(solnoraId);
	}

	public final void clearAllMessageData() {
		// Clears SMS first, then MMS, then resets chat unread counts; the chat store is created
		// only for the last step.
		SmsFacade smsHelper = SmsFacade.getInstance(appContext);
		smsHelper.clearAll();
		MmsHelper mmmsHelper = MmsHelper.getInstance(appContext);
		mmmsHelper.clearAll();
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		messageStore.resetChatUnreadCounts();
	}

	public final void clearDraft(String solnoraId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Calls markMessagePacketFailed with the solnora id.
		messageStore.markMessagePacketFailed(solnoraId);
	}
	
	public final void removeMessageById(int Id){
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Makes the same store call as setMessageStatus with status 0.
		messageStore.deleteMessageById(Id);
	}
	
	public final ArrayList getPendingMessages(){
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns getFailedMessagesToResend's list.
		return messageStore.getFailedMessagesToResend();
	}

	public final void setLastMessage(String id){
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Calls markGroupPacketFailed with the id.
		messageStore.markGroupPacketFailed(id);
	}
	
	public final void markMessageRead(int rowId){
		if(null == messageStore){
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Makes the same store call as setMessageStatus with status 1: deleteGroupMessageById.
		messageStore.deleteGroupMessageById(rowId);
	}
	
	/**
	 * get conversation by id
	 * @param id
	 * @return Conversation
	 */
	
	public final OutboxMessage getConversationById(int id){
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns getGroupMessageById's result for the row id.
		return messageStore.getGroupMessageById(id);
	}
	
	public final void clearDraftCache(String id) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Makes the same store call as markDelivered.
		messageStore.markMessagePacketSending(id);
	}
	
	public final void removeDraftsFor(String id) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Makes the same store call as markDisplayed.
		messageStore.markMessagePacketRetrying(id);
		
	}
	
	public final int countMessages(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns the same getMessageIdByPacketId value as getMessageIdByPacketId above.
		return messageStore.getMessageIdByPacketId(packetId);
	}
	
	public final MessageItem getLatestMessage(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns findMessageByPacketId's result for the packet id.
		return messageStore.findMessageByPacketId(packetId);
	}
	
	public final MessageItem getFirstMessage(String packetId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		return messageStore.findMessageById(packetId);
	}
	
	public final int getUnreadCount(String conversation) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns getGroupMessageIdByPacketId for the given string.
		return messageStore.getGroupMessageIdByPacketId( conversation);
	}
	
	public final OutboxMessage findConversation(String conversation) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(appContext);
		}
		// Returns findGroupMessageByPacketId's result.
		return messageStore.findGroupMessageByPacketId( conversation);
	}

	/**
	 * Blanks the cached entry of the matching chat, then deletes the
	 * messages of solnoraId.
	 * @param solnoraId
	 */
	public final void clearDraftAndCache(String solnoraId) {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext);
		}

		// The cache is filled only when it is null, so chats added to the store later are not seen
		// until release clears it.
		if (draftCache == null) {
			draftCache = messageStore.getAllChats();
		}
		
		if (draftCache != null && draftCache.size() != 0) {
			// Only the first entry whose name matches has its avatarUrl blanked; the loop stops
			// there.
			for (int i = 0; i < draftCache.size(); i++) {
				// Elements are cast to ContactItem. solnoraId + "" turns a null id into the text
				// "null", which is matched by name.
				if (draftCache.get(i) != null
						&& ((ContactItem) draftCache.get(i)).name != null
						&& (( ContactItem) 
							draftCache.get(i)).name.equals(solnoraId + "")) { 
					(
							(ContactItem)
							draftCache.get(i)).avatarUrl = "";
					break;
				}
			}
		}

		// The store delete runs whether or not a cache entry matched.
		messageStore.deleteMessagesOfSolnoraId(solnoraId);
	}
	
	/**
	 * Blanks the cached entry of the matching chat, then deletes the
	 * group messages of group_id.
	 * 
	 * @param group_id
	 */
	public final void clearDraftCacheOf(String group_id) {
		if ( null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext);
		}

		// Uses the same one-time cache fill as clearDraftAndCache.
		if (draftCache == null) {
			draftCache = messageStore.getAllChats();
		}

		if (draftCache != null && draftCache.size() != 0) {
			for (int i = 0; i < draftCache.size(); i++) {
				// Unlike clearDraftAndCache, the id is compared as is, so a null group_id matches
				// no entry.
				if (draftCache.get(i) != null
						&& ((ContactItem) draftCache.get(i)).name != null
						&& (( ContactItem) 
							draftCache.get(i)).name.equals(group_id)) { 
					(
							(ContactItem)
							draftCache.get(i)).avatarUrl = "";
					break;
				}
			}
	     }
	      // Group messages are deleted even when no cached entry matched.
	      messageStore.deleteGroupMessagesOfGroup(group_id);
	}
	
	public final ArrayList getMessageListBySolnoraId(String id) {
		ArrayList<MessageItem> list = new ArrayList<MessageItem>();
		if (null == messageStore){
			messageStore = new ChatDbHelperManager(
	                        appContext);
		}
		// Returns getGroupMessagesByGroupId's list for the id.
		return messageStore.getGroupMessagesByGroupId(id);
	}
	
	public final MessageItem findLastMessage(String solnoraId) {
		// Forwards to getLastMessage.
		return getLastMessage(solnoraId);
	}

	public final MessageItem getLastMessage(String solnoraId){
		if(null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext );
		}
		// Returns getLatestMessage's result for the solnora id.
		return messageStore.getLatestMessage(solnoraId);		
	}
	
	public final OutboxMessage getConversationBySolnoraId(String solnoraId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext );
		}
		// Returns the latest group message for the solnora id through getLatestGroupMessage.
		return messageStore.getLatestGroupMessage(solnoraId);
	}
	
	public final ArrayList getHistory(String packetId) {
		// The GroupDao is created here on first use and kept; release does not clear it.
		if (null == historyStore) {
			historyStore = new GroupDao(
					appContext );
		}
		return historyStore.queryMembers(packetId);
	}
	
	public final void resetHistory(String groupId) {
		if (null == messageStore) {
			messageStore = new ChatDbHelperManager(
					appContext);
		}
		// Resets the group's sending state through the store.
		messageStore.resetGroupSendingState(groupId);
	}
	
}
