package com.huawei.hotalk.iflayer.message;

import com.huawei.hotalk.iflayer.message.handler.SingleChatManager;

/**
 * Define the factory to get the service of the single chat
 *
 */
public final class MessageFactory {

	/**
	 * Get an object {@link MessageService}
	 * 
	 * @return The instance of class {@link MessageService}
	 */
	public static MessageService getService() {
		// Returns SingleChatManager.getInstance(), so every caller shares whatever instance that
		// method keeps.
		return SingleChatManager.getInstance();
	}

}
