package com.huawei.hotalk.iflayer.bless;

import com.huawei.hotalk.logic.model.HotMessage;

import java.util.HashMap;

/**
 * Keeps blessing messages grouped by message type id and reports every change through a single
 * BlessStateListener.
 */
public interface BlessSmsService {
	int refreshMessage(int msgType);
	void reset();
	
	/**
	 * Only STATE_PENDING and the error states 1, 2, 4 and 12 have any effect.
	 */
	void handleState(MessageState status);
	
	/**
	 * Deletes stale cache files, loads the cached message types and messages
	 * and requests new ones in a background thread.
	 */
	void startSync();
	
	/**
	 * Requests the message types in a background thread.
	 * @return always 0
	 */
	int requestMsgTypesAsync();
	
	void deleteMessage(HotMessage hotMsg);
	
	// returns true if the message is already in the sent list, else adds it and returns false
	boolean addSentMessage(HotMessage hotMsg);
	
	void addHotNum(HotMessage hotMsg, int hot);
	
	/**
	 * @param msgType message type, may be null
	 * @param mapUpdatedHotNum map of msgId to the new hotNum
	 */
	void updateHotNums(String msgType, HashMap mapUpdatedHotNum);
	
	/**
	 * To delete all the uploading records, such as the hotNum
	 */
	void deleteUploadRecords();
	
	/**
	 * Answers from memory only; the result goes to the listener.
	 */
	int queryMessage(int msgId);
	
	/** Set the BlessStateListener to listen to state changes
	 * @param listener
	 */
	int setListener(BlessStateListener listener);
	
	void clearListener();
}
