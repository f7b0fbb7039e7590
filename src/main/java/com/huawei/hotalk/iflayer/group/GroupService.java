package com.huawei.hotalk.iflayer.group;

import java.util.ArrayList;

import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.model.OutboxMessage;

/**
 * Define the service interface for group chat
 *
 */
public interface GroupService {

	/**
	 * Load a specific group information
	 * 
	 * @param groupId The id of the specific group
	 * @return The result code of loading group information
	 */
	public int createGroup(String groupId);

	/**
	 * Check the group information
	 * 
	 * @param groupId The id of the group
	 * @return The result code of checking group information
	 */
	public int checkGroup(String groupId);

	/**
	 * Leave a specific group
	 * 
	 * @param groupId The id of the group which we want to leave
	 * @return The result code
	 */
	public int leaveGroup(String groupId);

	/**
	 * Send a text message to a specific group
	 * 
	 * @param groupId The id of the specific group
	 * @param text The content of the text message
	 * @return The result code
	 */
	public int renameGroup(String groupName, String groupId);

	/**
	 * Send one or some files to the specific group
	 * 
	 * @param groupId The id of the specific group
	 * @param pictures The images which we will send to the group
	 * @return The result code
	 */
	public int inviteMembers(String groupId, ArrayList jids, ArrayList nicks);

	/**
	 * Add a request
	 * 
	 * @param callback
	 * @see ResultCallback
	 * @return The result to the group operation
	 */
	public int addListener(ResultCallback callback);

	/**
	 * Remove a request
	 * 
	 * @param callback the listener for success or failure
	 * @see ResultCallback
	 */
	public void removeListener(ResultCallback callback);

	/**
	 * Sending a group message to the group
	 * 
	 * @param outboxMessage
	 * @return The result code
	 */
	public int sendGroupMessage(OutboxMessage outboxMessage);

	/**
	 * get the num of the unread invitations
	 * 
	 * @return the num
	 */
	public int getUnreadCount();

	/**
	 * Takes a raw list, so the element type is not checked at compile time; the result code is
	 * returned as with the other send methods.
	 */
	public int sendGroupMessages(ArrayList messageItems);

	/**
	 * Sends an existing outbox message again and returns a result code.
	 */
	public int retryGroupMessage(OutboxMessage message);

}
