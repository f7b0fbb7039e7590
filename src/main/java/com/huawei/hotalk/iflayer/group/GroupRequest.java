package com.huawei.hotalk.iflayer.group;

import com.huawei.hotalk.iflayer.base.RequestState;
import com.huawei.hotalk.logic.model.OutboxMessage;

/**
 * Define the group chat request
 *
 */
public final class GroupRequest extends RequestState {

	/**
	 * The content of the message item
	 */
	private OutboxMessage message = new OutboxMessage();

	/**
	 * Get the message item
	 * 
	 * @return The message item
	 */
	public OutboxMessage getMessage() {
		// Never null unless setMessage(null) was called, since the field starts as a new
		// OutboxMessage.
		return message;
	}

	/**
	 * Set the message item
	 * 
	 * @param message
	 */
	public void setMessage(OutboxMessage message) {
		this.message = message;
	}

}
