/*
 * Groups a message and an int status with the activity; only the activity is set when it is
 * constructed.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import com.huawei.hotalk.logic.model.MessageItem;

final class MessageHolder {
	
    private BroadcastChatActivity activity;
	MessageItem message;
	int msgStatus;
    
    MessageHolder(BroadcastChatActivity activity) {
        super();
        this.activity = activity;
    }
    
}
