package com.huawei.hotalk.iflayer.message;

import com.huawei.hotalk.iflayer.base.ResultCallback;
import com.huawei.hotalk.logic.model.MessageItem;

/**
 * Define the service interface for single chat.
 *
 */
public interface MessageService {

	/**
	 * Send a notice to the specific user
	 * 
	 * @param what A special notice identity
	 * @param jid The address of the user
	 * @return The result code of sending the notice
	 */
	public int sendNotice(int what, String jid);

	/**
	 * Send a text message to the specific user
	 * 
	 * @param jid The address of the user
	 * @param text The content of the text message
	 * @return The result code of sending the message
	 */
	public int sendText(String jid, String text);

	/**
	 * Add a request.
	 * 
	 * @see ResultCallback
	 * @param callback the listener for success or failure
	 * @return The request result code
	 */
	public int sendRequest(ResultCallback callback);

	/**
	 * Remove a request.
	 * 
	 * @param callback the listener for success or failure
	 * @see ResultCallback
	 */
	public void removeRequest(ResultCallback callback);

	/**
	 * Send a message to the specific user
	 * 
	 * @param messageItem the message item
	 * @return the result of sending message
	 */
	public int sendMessage(MessageItem messageItem);

	/**
	 * Retry sending a message
	 * 
	 * @param messageItem the message item to send again
	 * @return the result code of retrying the message
	 */
	public int retryMessage(MessageItem messageItem);

}
