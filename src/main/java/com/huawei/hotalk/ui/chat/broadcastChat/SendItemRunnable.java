/*
 * Updates the stored chat entry through ChatListManager, then sends empty message 8801 through
 * HandlerRegistry with key 5. The registry call runs only after updateChat returns, so whatever it
 * notifies sees the updated chat.
 */
package com.huawei.hotalk.ui.chat.broadcastChat;

import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.model.ContactItem;

final class SendItemRunnable implements Runnable {
    private BroadcastChatActivity activity;
    private final ContactItem pendingTask;

    SendItemRunnable(BroadcastChatActivity broadcastChatActivity, ContactItem contactItem) {
        this.activity = broadcastChatActivity;
        this.pendingTask = contactItem;
    }

    @Override
    public final void run() {
        ChatListManager.getInstance(this.activity.appContext).updateChat(this.pendingTask);
        HandlerRegistry.sendEmpty(5, 8801);
    }
}
